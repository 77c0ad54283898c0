/*
 * Binds message threads (MessageInfo) to list rows showing sender name, body, message count, a
 * mark checkbox with its label, and a sender photo. Tapping a row's selection area flips that
 * entry's flag, refreshes the list and moves selectedCount by one in the matching direction.
 * Photos are looked up by address in an ImageManager. A cached bitmap is used directly; otherwise
 * a placeholder decoded once in the constructor is shown and a search is started.
 * imageSearchComplected later puts the found bitmap on whichever visible ImageView still carries
 * that address as its tag.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.MessageInfo;
import com.melderio.dale.rubbishkiller.service.ImageManager;

import java.util.List;

public class MessageAdapter extends BaseAdapter implements ImageManager.ImageDownloaderCallback {
	private LayoutInflater inflater;
	private Context context;
	private List<MessageInfo> messageInfos;
	private ListView listview;
	/**
	 * This is a running count of entries marked by row taps, not recomputed from the list, and it
	 * can be overwritten with setSelectedCount.
	 */
	private int selectedCount = 0;
	/**
	 * The placeholder is decoded once, so every row without a cached photo shares the same bitmap
	 * instead of decoding the resource on each bind.
	 */
	private Bitmap bitmapDefault;
	private ImageManager imageManager;

	public MessageAdapter(Context context, List<MessageInfo> messageInfos,
			ListView listview) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.messageInfos = messageInfos;
		this.listview = listview;
		bitmapDefault = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_photo_default);
		imageManager = new ImageManager(context, 20);
	}

	public int getCount() {
		return messageInfos.size();
	}

	/**
	 * Replaces the view searched by image callbacks, so results arriving afterwards are matched
	 * against the new list's rows.
	 */
	public void setListView(ListView listview) {
		this.listview = listview;
	}

	public Object getItem(int position) {
		return position < messageInfos.size() ? messageInfos.get(position)
				: null;
	}

	public long getItemId(int position) {
		return position < messageInfos.size() ? position : -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MessageInfo messageInfo = null;
		if (messageInfos != null) {
			messageInfo = messageInfos.get(position);
		}

		MessageViewHolder holder;
		if (convertView == null) {
			holder = new MessageViewHolder();
			convertView = inflater.inflate(R.layout.item_message, parent, false);

			holder.img = (ImageView) convertView.findViewById(R.id.img_item);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name_item);
			holder.content = (TextView) convertView.findViewById(R.id.tv_time_item);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_item);
			holder.layoutSelected = (LinearLayout) convertView.findViewById(R.id.layout_selected_item);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count_item);
			holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected_item);


			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		if (messageInfo != null) {
			holder.name.setText("" + messageInfo.getName());
			holder.content.setText("" + messageInfo.getBody());
			holder.count.setText("" + messageInfo.getCount());
			holder.checkbox.setChecked(messageInfo.isSelected());
			if (messageInfo.isSelected()) {
				holder.tvSelected.setTextColor(context.getResources().getColor(R.color.myred));
				holder.tvSelected.setText("已标记");
			} else {
				holder.tvSelected.setTextColor(context.getResources().getColor(R.color.myblue));
				holder.tvSelected.setText("未标记");
			}

			// The address tag ties this ImageView to its entry for the asynchronous result; a
			// recycled row gets the new address, so a late photo for the previous entry no longer
			// matches it.
			holder.img.setTag(messageInfo.getAddress());
			Bitmap bitmap = imageManager.getBitmapFromCache(messageInfo.getAddress());
			if (bitmap != null) {
				holder.img.setImageBitmap(bitmap);
			} else {
				holder.img.setImageBitmap(bitmapDefault);
				imageManager.searchImage(messageInfo.getAddress(), this);
			}

			final MessageInfo clickedInfo = messageInfo;
			holder.layoutSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, an unmarked entry becomes selected, notifyDataSetChanged
					// redraws its row with the red label, and the count goes from 0 to 1; a second
					// tap brings it back to 0.
					clickedInfo.setSelected(!clickedInfo.isSelected());
					getAdapter().notifyDataSetChanged();
					if (clickedInfo.isSelected()) {
						addCount();
					} else {
						cutCount();
					}
				}
			});
		}

		return convertView;
	}

	public MessageAdapter getAdapter() {
		return this;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	public void setSelectedCount(int i) {
		this.selectedCount = i;
	}

	private void addCount() {
		selectedCount++;
	}

	private void cutCount() {
		selectedCount--;
	}

	protected class MessageViewHolder {
		public ImageView img;
		public TextView name, content, count, tvSelected;
		public CheckBox checkbox;
		public LinearLayout layoutSelected;
	}

	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemid) {
	}

	public void imageUpdateProgress(String progress, int itemid) {
	}

	public void imageSearchComplected(Bitmap bitmap, String imageUrl) {
		// If the row has scrolled off or been rebound to another address, no view matches and the
		// bitmap is not shown; a null bitmap is ignored as well.
		ImageView imgView = (ImageView) listview.findViewWithTag(imageUrl);
		if (bitmap != null && imgView != null) {
			imgView.setImageBitmap(bitmap);
		}
	}

}
