/*
 * Shows a list of MarkInfo entries, each row with the entry's icon resource, its name, and its
 * selected flag mirrored in a checkbox and a red marked or blue unmarked label. The adapter only
 * reads the flags and sets no listeners. Selection changes must therefore be made on the MarkInfo
 * objects elsewhere and followed by a refresh. Child views are cached in a MarkViewHolder on each
 * row's tag.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.MarkInfo;

import java.util.List;

public class MarkAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<MarkInfo> markInfos;

	public MarkAdapter(Context context, List<MarkInfo> markInfos) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.markInfos = markInfos;
	}

	public int getCount() {
		return markInfos.size();
	}

	public Object getItem(int position) {
		// Past the end, getItem returns null and getItemId returns -1 instead of throwing.
		return position < markInfos.size() ? markInfos.get(position) : null;
	}

	public long getItemId(int position) {
		return position < markInfos.size() ? position : -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MarkInfo markInfo=null;
		if (markInfos != null) {
			markInfo=markInfos.get(position);
		}

		MarkViewHolder holder;
		if (convertView == null) {
			holder = new MarkViewHolder();
			convertView = inflater.inflate(R.layout.item_mark, parent,
					false);

			holder.img = (ImageView) convertView.findViewById(R.id.img_item);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_name_item);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox_item);
			holder.selected=(TextView) convertView
					.findViewById(R.id.tv_selected_item);


			convertView.setTag(holder);
		} else {
			holder = (MarkViewHolder) convertView.getTag();
		}

		if (markInfo!=null) {
			// The icon is applied as the view's background from a resource id, not as its image
			// content.
			holder.img.setBackgroundResource(markInfo.getIconId());
			holder.name.setText(""+markInfo.getName());
			// Checkbox and label are both rewritten on each bind, so a recycled row never shows
			// the previous entry's selection.
			if (markInfo.isSelected()) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			if (markInfo.isSelected()) {
				holder.selected.setTextColor(context.getResources().getColor(R.color.myred));
				holder.selected.setText("已标记");
			} else {
				holder.selected.setTextColor(context.getResources().getColor(R.color.myblue));
				holder.selected.setText("未标记");
			}
		}

		return convertView;
	}

	protected class MarkViewHolder {
		public ImageView img;
		public TextView name,selected;
		public CheckBox checkbox;
		
	}
}
