/*
 * Listens for package-added and package-removed broadcasts and passes the affected package name to
 * DataBaseAdapter.updateFromPackageName, under the "rubbishkiller" key. The name comes from the
 * broadcast data string with its "package:" prefix removed. Both actions run the same update: the
 * database is opened, updated and closed within each matching broadcast.
 */
package com.melderio.dale.rubbishkiller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melderio.dale.rubbishkiller.database.DataBaseAdapter;

public class PackageReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// A data string of "package:com.example.app" gives "com.example.app"; a string without the
		// prefix is used whole.
		if (intent != null  
	            && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)  
	            && intent.getDataString() != null  
	            && !intent.getDataString().equals("")) {  
	        if (intent.getDataString().contains("package:")) {  
	            String packageName = intent.getDataString().replaceFirst("package:", "");  
	            // The adapter is opened just before the update and closed right after, so no
	            // connection outlives this broadcast.
	            DataBaseAdapter  adapter = new DataBaseAdapter(context);
	            adapter.openDB();
	            adapter.updateFromPackageName("rubbishkiller", packageName);
	            adapter.closeDB();
	            Log.e("mine", "packageName="+packageName);  
	            Log.e("mine", "Package added");  
	        } else {  
	            String packageName = intent.getDataString();  
	            DataBaseAdapter  adapter = new DataBaseAdapter(context);
	            adapter.openDB();
	            adapter.updateFromPackageName("rubbishkiller", packageName);
	            adapter.closeDB();
	            Log.e("mine", "packageName="+packageName);  
	            Log.e("mine", "Package added");  
	        }
	    }
		
		// An action cannot equal both constants, so at most one of the two blocks runs for any
		// broadcast.
		if (intent != null  
	            && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)  
	            && intent.getDataString() != null  
	            && !intent.getDataString().equals("")) {  
	        if (intent.getDataString().contains("package:")) {  
	            String packageName = intent.getDataString().replaceFirst("package:", "");  
	            DataBaseAdapter  adapter = new DataBaseAdapter(context);
	            adapter.openDB();
	            adapter.updateFromPackageName("rubbishkiller", packageName);
	            adapter.closeDB();
	            Log.e("mine", "packageName="+packageName);  
	            Log.e("mine", "Package added");  
	        } else {  
	            String packageName = intent.getDataString();  
	            DataBaseAdapter  adapter = new DataBaseAdapter(context);
	            adapter.openDB();
	            adapter.updateFromPackageName("rubbishkiller", packageName);
	            adapter.closeDB();
	            Log.e("mine", "packageName="+packageName);  
	            Log.e("mine", "Package added");  
	        }
	    }
	}
	
}
