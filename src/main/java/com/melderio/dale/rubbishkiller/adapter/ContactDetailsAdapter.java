/*
 * Binds a list of ContactInfo call records to detail rows, each showing the call date, its
 * duration, a call-type icon and label, and the entry's selected flag as a checkbox plus a
 * coloured label. Unlike ContactAdapter, rows here get no click listener, and the adapter keeps no
 * selection count or photo. Any change to the flags must be made on the entries elsewhere and
 * followed by notifyDataSetChanged. Views are recycled through a ContactViewHolder kept in each
 * row's tag.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.ContactInfo;

import java.util.List;

public class ContactDetailsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<ContactInfo> contactInfos;

	public ContactDetailsAdapter(Context context, List<ContactInfo> contactInfos) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.contactInfos = contactInfos;
	}

	public int getCount() {
		return contactInfos.size();
	}

	public Object getItem(int position) {
		return position < contactInfos.size() ? contactInfos.get(position) : null;
	}

	/**
	 * Ids equal positions; -1 is returned only for a position past the end.
	 */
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
			convertView = inflater.inflate(R.layout.item_detail_contact, parent,
					false);

			// The name field is filled with the call date below, and content with the duration,
			// using the layout ids tv_name_item and tv_time_item.
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_name_item);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_time_item);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox_item);
			holder.imgType=(ImageView) convertView
					.findViewById(R.id.img_type_item);
			holder.tvType=(TextView) convertView
					.findViewById(R.id.tv_type_item);
			holder.layout=(LinearLayout) convertView
					.findViewById(R.id.layout_selected_item);
			holder.tvSelected=(TextView) convertView
					.findViewById(R.id.tv_selected_item);


			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated.
			holder = (ContactViewHolder) convertView.getTag();
		}

		if (contactInfo!=null) {
			holder.name.setText(""+contactInfo.getDate());
			holder.content.setText("通话时间： "+contactInfo.getDuration());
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
			// Both the checkbox and the label follow isSelected on every bind, otherwise a
			// recycled row would keep the previous entry's state. The label is red and marked when
			// selected, blue and unmarked otherwise.
			holder.checkbox.setChecked(contactInfo.isSelected());
			if (contactInfo.isSelected()) {
				holder.tvSelected.setText("已标记");
				holder.tvSelected.setTextColor(context.getResources().getColor(R.color.myred));
			} else {
				holder.tvSelected.setText("未标记");
				holder.tvSelected.setTextColor(context.getResources().getColor(R.color.myblue));
			}
		}

		return convertView;
	}
	
	public ContactDetailsAdapter getAdapter(){
		return this;
	}
	
	protected class ContactViewHolder {
		public TextView name;
		public TextView content;
		public ImageView imgType;
		public TextView tvType;
		public TextView tvSelected;
		public CheckBox checkbox;
		public LinearLayout layout;
	}

}
