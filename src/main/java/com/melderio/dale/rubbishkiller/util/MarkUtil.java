/*
 * Clears the clipboard and the browser's history and searches, and reports an estimate of what was
 * removed as {count, size}. The count is visited URLs minus bookmarks. The size adds up the text
 * lengths of the fields in the bookmarks/history table rows after the first bookmarkCount rows.
 * freeMark acts only on the choices selected in its list, while freeAllMark does everything.
 * History is cleared only when the provider allows it, and size is reported as 0 whenever count is
 * 0. isPackageExist is a separate lookup by package name.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.text.ClipboardManager;

import com.melderio.dale.rubbishkiller.domain.MarkInfo;

import java.util.List;

/*清理浏览历史和剪切板，并统计清理的记录数和大小*/
public class MarkUtil {
	private Context context;

	public MarkUtil(Context context) {
		this.context = context;
	}

	public long[] freeMark(List<MarkInfo> markInfos) {
		long size = 0;
		long count = 0;
		// The list needs at least four entries: index 3 selects the clipboard and index 0 selects
		// history. Other indexes are not read here.
		if (markInfos.get(3).isSelected()) {
			((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(null);
		}
		if (markInfos.get(0).isSelected()) {
			 Uri uri = Browser.BOOKMARKS_URI;
	  	    String[] projection = Browser.HISTORY_PROJECTION;
	  	    // Both cursors are used only for their row counts and are closed straight away.
	  	    Cursor bookmarks=Browser.getAllBookmarks(context.getContentResolver());
	  	    Cursor visited=Browser.getAllVisitedUrls(context.getContentResolver());
	  	    int bookmarkCount=bookmarks.getCount();              //书签数量
	  	    int visitedCount=visited.getCount();           //加上书签在内的记录数量
	  	    bookmarks.close();
	  	    visited.close();
	  	    // History rows that are not bookmarks, e.g. 30 visited minus 5 bookmarks gives 25.
	  	    count=visitedCount-bookmarkCount;
	  	    // When no history rows remain beyond the bookmarks, the table is not scanned and
	  	    // history is not cleared.
	  	    if(count==0){
	  	    	size+=0;
	  	    }else{
	  	    	// The column names read below come from HISTORY_PROJECTION.
	  	    	Cursor mCur = context.getContentResolver().query(uri, projection,null, null, null);
	  	    	if(mCur==null){
	  	    		size+=0;
	  	    	}else{
	  	    		int i=0;

	  	  			while (mCur.moveToNext()) {  

	  	                int _id = mCur.getInt(mCur.getColumnIndex("_id"));  

	  	                //从这个bookmark的Cursor中找到String类型url的地址所在列数  

	  	                String url = mCur.getString(mCur.getColumnIndex("url"));  

	  	                //从这个bookmark的Cursor中找到int类型visits的地址所在列数  

	  	                int visits = mCur.getInt(mCur.getColumnIndex("visits"));  

	  	                //从这个bookmark的Cursor中找到long类型date的地址所在列数  

	  	                long date = mCur.getLong(mCur.getColumnIndex("date"));  

	  	                //从这个bookmark的Cursor中找到int类型bookmark的地址所在列数  

	  	                int bookmark = mCur.getInt(mCur.getColumnIndex("bookmark"));  

	  	               //从这个bookmark的Cursor中找到String类型title的地址所在列数  

	  	                String title = mCur.getString(mCur.getColumnIndex("title"));  
	  	                // Assumes the first bookmarkCount rows of the cursor are the bookmarks, so only
	  	                // later rows add their field lengths to size. A null url or title would
	  	                // throw here.
	  	                if(i>=bookmarkCount){
	  	                	// For example, _id 12 (2 characters), a 10-character url, visits 3
	  	                	// (1), a 13-digit date (13), bookmark 0 (1) and a 5-character title
	  	                	// give 32.
	  	                	size+=String.valueOf(_id).length()+url.length()+
		  	                		String.valueOf(visits).length()+String.valueOf(date).length()+
		  	                		String.valueOf(bookmark).length()+title.length();
	  	                }
	  	                i++;
	  	            } 
	  	  			mCur.close();
	  	    	}
		  	   	 // When clearing is not allowed, the count and size are still returned as
		  	   	 // computed.
		  	   	 if(Browser.canClearHistory(context.getContentResolver())){
		            Browser.clearHistory(context.getContentResolver());
		            Browser.clearSearches(context.getContentResolver());
		         }
	  	    }
		}
		// Clearing the clipboard adds nothing to either figure. If history was not selected, count
		// stays 0 and size is 0.
		if(count==0){
			size=0;
		}
		return new long[] { count, size };
	}

	/**
	 * Clears the clipboard without a condition, then runs the same history count, size scan and
	 * clearing as freeMark.
	 */
	public long[] freeAllMark() {
		long size = 0;
		long count;
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(null);// 清除剪切板
		Uri uri = Browser.BOOKMARKS_URI;
  	    String[] projection = Browser.HISTORY_PROJECTION;
  	    Cursor bookmarks=Browser.getAllBookmarks(context.getContentResolver());
  	    Cursor visited=Browser.getAllVisitedUrls(context.getContentResolver());
  	    int bookmarkCount=bookmarks.getCount();              //书签数量
  	    int visitedCount=visited.getCount();           //加上书签在内的记录数量
  	    bookmarks.close();
  	    visited.close();
  	    count = visitedCount-bookmarkCount;
  	    // As in freeMark, a count of 0 skips both the scan and the clearing.
  	    if(count==0){
  	    	size+=0;
  	    }else{
  	    	Cursor mCur = context.getContentResolver().query(uri, projection,null, null, null);
  	    	if(mCur==null){
  	    		size+=0;
  	    	}else{
  	    		int i=0;
  	  			while (mCur.moveToNext()) {  
  	                    int _id = mCur.getInt(mCur.getColumnIndex("_id"));  
  	                    //从这个bookmark的Cursor中找到String类型url的地址所在列数  
  	                    String url = mCur.getString(mCur.getColumnIndex("url"));  
  	                    //从这个bookmark的Cursor中找到int类型visits的地址所在列数  
  	                    int visits = mCur.getInt(mCur.getColumnIndex("visits"));  
  	                    //从这个bookmark的Cursor中找到long类型date的地址所在列数  
  	                    long date = mCur.getLong(mCur.getColumnIndex("date"));  
  	                    //从这个bookmark的Cursor中找到int类型bookmark的地址所在列数  
  	                    int bookmark = mCur.getInt(mCur.getColumnIndex("bookmark"));  
  	                   //从这个bookmark的Cursor中找到String类型title的地址所在列数  
  	                    String title = mCur.getString(mCur.getColumnIndex("title"));  
  	                    if(i>=bookmarkCount){
  	                    	size+=String.valueOf(_id).length()+url.length()+
  		  	                		String.valueOf(visits).length()+String.valueOf(date).length()+
  		  	                		String.valueOf(bookmark).length()+title.length();
  	                    }
  	                    i++;
  	               } 
  	  			mCur.close();
  	    	}
  	 		if(Browser.canClearHistory(context.getContentResolver())){
	            Browser.clearHistory(context.getContentResolver());
	            Browser.clearSearches(context.getContentResolver());
	        }
  	    }
		if(count==0){
			size=0;
		}
		return new long[] { count, size };
	}

	public boolean isPackageExist(String pkgName) {
		boolean isExist=false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);
		// A linear scan of the installed packages by exact name; it returns false when nothing
		// matches.
		for(int i=0;i<pkgInfos.size();i++){
			if(pkgInfos.get(i).packageName.equals(pkgName)){
				isExist=true;
				break;
			}
		}
		return isExist;
	}
}
