/*
 * Builds settings rows from SetInfo items. Every position except the last shows the item's name
 * and content, and the last position always inflates a fixed about layout and ignores its SetInfo.
 * Every call inflates a new view, so convertView is never reused.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.SetInfo;

import java.util.List;

public class SetAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<SetInfo> setInfos;

	public SetAdapter(Context context, List<SetInfo> setInfos) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.setInfos = setInfos;
	}

	@Override
	public int getCount() {
		return setInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return position < setInfos.size() ? setInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < setInfos.size() ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// For example, with 4 items, positions 0 to 2 get name/content rows and position 3 gets
		// the about layout.
		if (position != (setInfos.size() - 1)) {
			SetInfo setInfo = null;
			if (setInfos != null) {
				setInfo = setInfos.get(position);
			}
			view = inflater.inflate(R.layout.listview_set_item, parent, false);
			TextView name = (TextView) view
					.findViewById(R.id.textview_name_listview_item_set);
			TextView content = (TextView) view
					.findViewById(R.id.textview_content_listview_item_set);
			if (setInfo != null) {
				// Concatenating with "" turns a null name or content into the text "null".
				name.setText("" + setInfo.getName());
				content.setText("" + setInfo.getContent());
			}
		} else {
			view = inflater.inflate(R.layout.about_set, parent, false);
		}

		return view;
	}

	protected class ViewHolder {
		public TextView name;
		public TextView content;
	}
}
