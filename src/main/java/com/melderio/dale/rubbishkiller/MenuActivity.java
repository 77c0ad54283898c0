package com.melderio.dale.rubbishkiller;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.adapter.SetAdapter;
import com.melderio.dale.rubbishkiller.domain.SetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu screen: the app's name and version, and the about row that SetAdapter draws last.
 */
public class MenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set);

		((TextView) findViewById(R.id.textview_title_set)).setText(getString(R.string.menu_app));

		List<SetInfo> setInfos = new ArrayList<SetInfo>();
		setInfos.add(new SetInfo("软件名称", getString(R.string.app_name)));
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With versionName 1.0 the row shows "v1.0".
		setInfos.add(new SetInfo("版本", "v" + version));
		// SetAdapter draws the last row as the about layout and does not read it.
		setInfos.add(new SetInfo("关于", null));
		((ListView) findViewById(R.id.listview_set)).setAdapter(new SetAdapter(this, setInfos));
	}
}
