/*
 * Feeds a list of BufferInfo entries to a list view with one row per entry, showing each entry's
 * drawable, name and cache size. Rows are recycled. A view inflated once keeps a BufferViewHolder
 * in its tag, so later binds reuse the child views it found instead of searching the layout again.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.BufferInfo;

import java.util.List;

public class BufferAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<BufferInfo> bufferInfos;

	public BufferAdapter(Context context, List<BufferInfo> bufferInfos) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.bufferInfos = bufferInfos;
	}

	public int getCount() {
		return bufferInfos.size();
	}

	/**
	 * A position at or past the end yields null instead of an exception.
	 */
	public Object getItem(int position) {
		return position < bufferInfos.size() ? bufferInfos.get(position) : null;
	}

	/**
	 * Item ids are the positions themselves, so an entry's id changes if the list is reordered; -1
	 * marks a position past the end.
	 */
	public long getItemId(int position) {
		return position < bufferInfos.size() ? position : -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BufferInfo bufferFileInfo=null;
		if (bufferInfos != null) {
			bufferFileInfo=bufferInfos.get(position);
		}

		BufferViewHolder holder;
		if (convertView == null) {
			holder = new BufferViewHolder();
			convertView = inflater.inflate(R.layout.item_buffer, parent,
					false);

			holder.img = (ImageView) convertView.findViewById(R.id.img_item);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_name_item);
			holder.size = (TextView) convertView
					.findViewById(R.id.tv_size_item);


			// Storing the holder on the row lets a recycled convertView skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (BufferViewHolder) convertView.getTag();
		}

		if (bufferFileInfo!=null) {
			holder.img.setBackgroundDrawable(bufferFileInfo.getDrawable());
			holder.size.setText("缓存大小："+bufferFileInfo.getCacheSize());
			// Concatenating with an empty string renders a null name as the text "null" rather
			// than failing.
			holder.name.setText(""+bufferFileInfo.getName());
		}

		return convertView;
	}

	protected class BufferViewHolder {
		public ImageView img;
		public TextView name;
		public TextView size;
	}
}
