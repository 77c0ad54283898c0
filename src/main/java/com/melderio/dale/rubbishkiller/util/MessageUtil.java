/*
 * Reads SMS conversation threads with contact names and message counts, estimates the space their
 * messages use, and deletes messages either all at once or by selected thread, all through the
 * content resolver. getMessageInfos builds the thread list and also sets totalCount, which
 * getTotalCount reports, so the total is only current after that call. Threads that hold any MMS
 * are left out of the list. Both free methods return a two-element long array built from a
 * per-message estimate of address length plus body length plus 60.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melderio.dale.rubbishkiller.domain.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageUtil {
	private ContentResolver contentResolver;
	/**
	 * Sum of message_count over the threads kept by the last getMessageInfos call; zero until
	 * then.
	 */
	private int totalCount = 0;
	private Context context;

	public MessageUtil(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
	}

	public List<MessageInfo> getMessageInfos() {
		totalCount = 0;
		List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
		// 定义短信会话列表URI
		Uri MMSSMS_FULL_CONVERSATION_URI = Uri.parse("content://mms-sms/conversations");
		Uri CONVERSATION_URI = MMSSMS_FULL_CONVERSATION_URI.buildUpon()
				.appendQueryParameter("simple", "true").build();
		// 从短信会话列表数据库查询的字段信息
		String[] smsProjection = { "a._id,b.address,a.date,a.message_count,a.snippet,a.read,c.type,a.has_attachment,a.snippet_cs from threads a JOIN canonical_addresses b ON (a.recipient_ids = b._id) left JOIN sms c ON (a._id = c.thread_id and c.type=3) --" };
		//查询并获取数据指针
		Cursor c = contentResolver.query(CONVERSATION_URI, smsProjection, null, null, null);
		//循环遍历指针
		if (c != null) {
			// Column indices follow the projection string: 0 is the thread id, 1 the address, 3
			// message_count and 4 the snippet; the other selected columns are fetched but never
			// read.
			while (c.moveToNext()) {
				int id = c.getInt(0);
				String address = c.getString(1);
				int count = c.getInt(3);
				String body = c.getString(4);
				// One contacts query per thread; when no contact matches, the raw address becomes
				// the name.
				String name = getContactName(context, address);
				MessageInfo m = new MessageInfo();
				// 添加短信数据到list中
				m.setThreadId(id);
				m.setName(name);
				m.setCount(count);
				m.setAddress(address);
				m.setBody(body);
				// isSms runs one more query per thread; a thread with even one MMS row is skipped
				// and its count is not added to totalCount.
				if (isSms(context, m.getThreadId())) {
					messageInfos.add(m);
					totalCount += count;
				}
			}
			c.close();
		}
		return messageInfos;
	}

	//根据手机号获得联系人姓名
	public String getContactName(Context mContext, String phoneNumber) {
		// Returns the display name of the first contact row whose number equals phoneNumber
		// exactly, otherwise phoneNumber itself, so a number stored in another format, such as
		// with spaces, does not match.
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
		Cursor pCur = cr.query(uri, null, selection, new String[] { String.valueOf(phoneNumber) }, null);
		if (pCur != null && pCur.moveToFirst()) {
			String name = pCur.getString(pCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			phoneNumber = name;
		}
		if (pCur != null) {
			pCur.close();
		}
		return phoneNumber;
	}

	//判断短信彩信是否存在，没有任何一条彩信则认为是短信
	private boolean isSms(Context context, int threadId) {
		// True when the mms query gives no cursor or no rows for the thread, false as soon as one
		// MMS row exists.
		ContentResolver cr = context.getContentResolver();
		String path = "content://mms";
		Uri uri = Uri.parse(path);
		Cursor c = cr.query(uri, null, "thread_id=?", new String[] { String.valueOf(threadId) }, null);
		if (c == null) {
			return true;
		}else{
			boolean result;
			if(c.moveToFirst()){
				result = false;
			}else {
				result = true;
			}
			c.close();
			return result;
		}
	}

	/**
	 * Only meaningful after getMessageInfos has run.
	 */
	public int getTotalCount() {
		return totalCount;
	}

	//清空所有会话
	public long[] freeAllMessage() {
		long byteNum = 0;
		long count = 0;
		Uri uri1 = Uri.parse("content://sms");
		Cursor c = contentResolver.query(uri1, new String[] { "address",
				"body" }, null, null, null);
		// Without a cursor nothing is deleted and both values are zero.
		if (c == null) {
			return new long[] { byteNum, count };
		}
		while (c.moveToNext()) {
			String address = c.getString(0);
			String body = c.getString(1);
			count++;
			// Every row raises count, but rows with a null address or body add nothing to the
			// estimate; an 11-character address with a 20-character body adds 11 + 20 + 60 = 91.
			if (address == null || body == null) {
				continue;
			}
			// 每条记录的字节数 = (发信人地址的字符数 + 信息本身的字符数 + 60)
			byteNum += address.length() + body.length() + 60;
		}
		c.close();
		Uri uri = Uri.parse("content://sms/");
		// The scanned row count is replaced by the number of rows the provider reports deleted;
		// the result holds that count first and the byte estimate second.
		count = contentResolver.delete(uri, null, null);
		return new long[] { count, byteNum };
	}

	//删除选中的会话
	public long[] freeMessage(List<MessageInfo> messageInfos) {
		long byteNum = 0;
		long count = 0;
		Cursor c = null;
		// Only entries marked selected are touched; a null list returns two zeros.
		for (int i = 0; messageInfos != null && i < messageInfos.size(); i++) {
			if (messageInfos.get(i).isSelected()) {
				Uri uri = Uri.parse("content://sms/");
				int threadId = messageInfos.get(i).getThreadId();
				c = contentResolver
						.query(uri, new String[] { "address", "body" },
								"thread_id=?",
								new String[] { String.valueOf(threadId) }, null);
				String address = "";
				String body = "";
				// A thread is deleted only when its query returned a cursor, so the byte estimate
				// and the deletions cover the same threads.
				if (c != null) {
					while (c.moveToNext()) {
						address = c.getString(0);
						body = c.getString(1);
						if (address == null || body == null) {
							continue;
						}
						// 每条记录的字节数 = (发信人地址的字符数 + 信息本身的字符数 + 60)
						byteNum += address.length() + body.length() + 60;
					}
					c.close();

					// Deleted rows from each thread add up into the first element of the result.
					count += contentResolver.delete(uri, "thread_id=?",
							new String[] { String.valueOf(threadId) });
				}
			}
		}
		return new long[] { count, byteNum };
	}
}
