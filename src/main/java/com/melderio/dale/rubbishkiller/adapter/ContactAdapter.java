/*
 * Binds call-log entries (ContactInfo) to list rows showing name, count, date, call type, a mark
 * checkbox with its label, and a photo. Tapping a row's selection area flips that entry's flag,
 * refreshes the list and moves selectedCount by one, so the count follows taps made through this
 * adapter. Photos are looked up by phone number in an ImageManager. On a miss, a default image is
 * shown and a search is started, and imageSearchComplected later places the result on the visible
 * ImageView tagged with that number.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.CallLog;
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
import com.melderio.dale.rubbishkiller.domain.ContactInfo;
import com.melderio.dale.rubbishkiller.service.ImageManager;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements ImageManager.ImageDownloaderCallback{
	private LayoutInflater inflater;
	private Context context;
	private List<ContactInfo> contactInfos;
	private ListView listview;
	/**
	 * This is a running count of entries marked by row taps; it is not recomputed from the list
	 * and can be overwritten with setSelectedCount.
	 */
	private int selectedCount=0;
	private ImageManager imageManager;

	public ContactAdapter(Context context, List<ContactInfo> contactInfos,ListView listview) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.contactInfos = contactInfos;
		imageManager = new ImageManager(context, 15);
		this.listview=listview;
	}

	public int getCount() {
		return contactInfos.size();
	}
	
	public void setListView(){
		this.listview=listview;
	}

	public Object getItem(int position) {
		return position < contactInfos.size() ? contactInfos.get(position) : null;
	}

	public long getItemId(int position) {
		return position < contactInfos.size() ? position : -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ContactInfo contactInfo=null;
		if (contactInfos != null) {
			contactInfo=contactInfos.get(position);
		}

		ContactViewHolder holder;
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = inflater.inflate(R.layout.item_contact, parent,
					false);

			holder.img = (ImageView) convertView.findViewById(R.id.img_item);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_name_item);
			holder.time = (TextView) convertView
					.findViewById(R.id.tv_time_item);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox_item);
			holder.layoutSelected=(LinearLayout) convertView
					.findViewById(R.id.layout_selected_item);
			holder.imgType=(ImageView) convertView
					.findViewById(R.id.img_type_item);
			holder.tvType=(TextView) convertView
					.findViewById(R.id.tv_type_item);
			holder.count=(TextView) convertView
					.findViewById(R.id.tv_count_item);
			holder.selected=(TextView) convertView
					.findViewById(R.id.tv_selected_item);
				


			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		if (contactInfo!=null) {
			holder.name.setText(""+contactInfo.getName());
			holder.count.setText(""+contactInfo.getCount());
			holder.time.setText(""+contactInfo.getDate());
			// Incoming calls show as answered, outgoing as dialled, and every other type as missed.
			if (contactInfo.getType()==CallLog.Calls.INCOMING_TYPE) {
				holder.imgType.setBackgroundResource(R.drawable.img_in_contact);
				holder.tvType.setText("已接");
			} else if (contactInfo.getType()==CallLog.Calls.OUTGOING_TYPE) {
				holder.imgType.setBackgroundResource(R.drawable.img_out_contact);
				holder.tvType.setText("已拨");
			} else {
				holder.imgType.setBackgroundResource(R.drawable.img_miss_contact);
				holder.tvType.setText("未接");
			}
			holder.checkbox.setChecked(contactInfo.isSelected());
			if (contactInfo.isSelected()) {
				holder.selected.setTextColor(context.getResources().getColor(R.color.myred));
				holder.selected.setText("已标记");
			} else {
				holder.selected.setTextColor(context.getResources().getColor(R.color.myblue));
				holder.selected.setText("未标记");
			}
			// A final copy lets the click listener refer to this row's entry; each bind replaces
			// the listener, so a recycled row toggles the entry it currently shows.
			final ContactInfo clickedInfo = contactInfo;
			holder.layoutSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is flipped first, then the list is refreshed and the count adjusted
					// by the new state: an unmarked entry becomes marked, its row redraws with the
					// red marked label, and selectedCount goes from 2 to 3.
					clickedInfo.setSelected(clickedInfo.isSelected()?false:true);
					getAdapter().notifyDataSetChanged();
					if (clickedInfo.isSelected()) {
						addCount();
					} else {
						cutCount();
					}
				}
			});
			
			// The number tag lets imageSearchComplected find this row later; a recycled row takes
			// the new number, so a late result for the old one no longer matches it.
			holder.img.setTag(contactInfo.getNumber());
			Bitmap bitmap = imageManager.getBitmapFromCache(contactInfo
					.getNumber());
			if (bitmap != null) {
				holder.img.setImageBitmap(bitmap);
			} else {
				holder.img.setImageResource(R.drawable.img_photo_default);
				imageManager.searchImage(contactInfo.getNumber(), this);
			}
		}

		return convertView;
	}
	
	/**
	 * Returns this, so the anonymous click listener can reach the adapter to call
	 * notifyDataSetChanged.
	 */
	public ContactAdapter getAdapter(){
		return this;
	}
	
	public int getSelectedCount() {
		return selectedCount;
	}
	
	public void setSelectedCount(int i) {
		this.selectedCount = i;
	}
	
	private void addCount(){
		selectedCount++;
	}
	private void cutCount(){
		selectedCount--;
	}
	
	protected class ContactViewHolder {
		public ImageView img,imgType;
		public TextView name,time,count,tvType,selected;
		public CheckBox checkbox;
		public LinearLayout layoutSelected;
	}

	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemid) {
	}

	public void imageUpdateProgress(String progress, int itemid) {
	}

	public void imageSearchComplected(Bitmap bitmap, String imageUrl) {
		// The lookup searches the list view's current children, so if the row has scrolled away or
		// been rebound to another number, nothing is found and the result is dropped.
		ImageView imgView = (ImageView) listview.findViewWithTag(imageUrl);
		if (imgView != null && bitmap != null) {
			imgView.setImageBitmap(bitmap);
		}
	}

}
