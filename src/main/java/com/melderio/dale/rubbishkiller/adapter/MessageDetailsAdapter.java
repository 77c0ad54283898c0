/*
 * Binds a list of MessageInfo items to list rows, one per message, each showing the body and date
 * in a chat bubble, a checkbox that mirrors the item's selected flag, and a red or blue
 * marked/unmarked label. Rows are reused through a holder object kept in the row view's tag, so
 * child views are looked up only once per inflated row. Received messages are laid out on the left
 * and all others on the right.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.MessageInfo;

import java.util.List;

public class MessageDetailsAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference: items added or removed by the caller appear after notifyDataSetChanged
	 * without rebuilding the adapter.
	 */
	private List<MessageInfo> messageInfos;

	public MessageDetailsAdapter(Context context, List<MessageInfo> messageInfos) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.messageInfos = messageInfos;
	}

	@Override
	public int getCount() {
		return messageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null instead of an IndexOutOfBoundsException.
		return position < messageInfos.size() ? messageInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id; -1 marks a position past the end.
		return position < messageInfos.size() ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyHolder holder = null;
		MessageInfo messageInfo = null;

		if (messageInfos != null) {
			messageInfo = messageInfos.get(position);
		}

		// Only a freshly inflated row runs findViewById; a recycled row takes the holder already
		// stored in its tag.
		if (null == convertView) {
			holder = new MyHolder();
			convertView = inflater.inflate(R.layout.item_detail_message, parent,
					false);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox_item);
			holder.layout = convertView
					.findViewById(R.id.layout_selected_item);
			holder.tvSelected = (TextView) convertView
					.findViewById(R.id.tv_selected_item);
			convertView.setTag(holder);
		} else {
			holder = (MyHolder) convertView.getTag();
		}

		// Every bound property is set in both branches, so a recycled row never keeps text,
		// colour, check state or margins from the item it showed before.
		if (messageInfo != null) {
			holder.content
					.setText(messageInfo.getBody() + "\n" + messageInfo.getDate());
			holder.checkbox.setChecked(messageInfo.isSelected());
			if (messageInfo.isSelected()) {
				holder.tvSelected.setText("已标记");
				holder.tvSelected.setTextColor(context.getResources().getColor(
						R.color.myred));
			} else {
				holder.tvSelected.setText("未标记");
				holder.tvSelected.setTextColor(context.getResources().getColor(
						R.color.myblue));
			}

			// A received message puts the bubble on the left with a 50 px right margin; any other
			// type mirrors it to the right.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.content
					.getLayoutParams();
			if (messageInfo.getType() == Telephony.Sms.MESSAGE_TYPE_INBOX) {
				lp.leftMargin = 0;
				lp.rightMargin = 50;
				holder.content
						.setBackgroundResource(R.drawable.shape_left);
			} else {
				lp.leftMargin = 50;
				lp.rightMargin = 0;
				holder.content
						.setBackgroundResource(R.drawable.shape_right);
			}
			// Re-applying the changed params requests a new layout, so the new margins take effect
			// even on a recycled row.
			holder.content.setLayoutParams(lp);
		}

		return convertView;
	}

	/**
	 * Returns this same instance.
	 */
	public MessageDetailsAdapter getAdapter() {
		return this;
	}

	/**
	 * Caches the row's child views so getView can rebind a recycled row without searching its view
	 * tree.
	 */
	protected class MyHolder {
		public TextView content;
		public CheckBox checkbox;
		public View layout;
		public TextView tvSelected;
	}
}
