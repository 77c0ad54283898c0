/*
 * Reads and deletes the SMS messages of one conversation through the sms content provider.
 * getMessagesByThreadId lists a thread's messages newest first. The free methods take such a list,
 * count its messages and add up their body lengths as the size, then delete either the whole
 * thread or each selected message by id. The returned {count, size} comes from the list passed in,
 * not from what the provider reports as deleted.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melderio.dale.rubbishkiller.domain.MessageInfo;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageDetailsUtil {
	private Context context;
	private ContentResolver contentResolver;
	public MessageDetailsUtil(Context context){
		this.context=context;
		contentResolver=context.getContentResolver();
	}
	
	public List<MessageInfo> getMessagesByThreadId(int threadId){
		List<MessageInfo> messageInfos=new ArrayList<MessageInfo>();
		Uri uri=Uri.parse("content://sms");
		// The int thread id is joined directly into the selection text.
		Cursor c=contentResolver.query(uri, new String[]{"_id","date","type","body"}, "thread_id="
					+threadId, null, "date desc");
		// A null cursor yields an empty list rather than null.
		if(c!=null){
			while(c.moveToNext()){
				MessageInfo messageInfo=new MessageInfo();
				messageInfo.setId(c.getInt(0));
				messageInfo.setDate(time2String(c.getLong(1)));
				messageInfo.setType(c.getInt(2));
				messageInfo.setBody(c.getString(3));
				messageInfo.setThreadId(threadId);
				messageInfos.add(messageInfo);
			}
			c.close();
		}
		return messageInfos;
	}

	public int deleteThread(int threadId){
		// Returns the number of rows the provider reports as deleted for the conversation.
		Uri mUri = Uri.parse("content://sms/conversations/" + threadId+"/");
		return  contentResolver.delete(mUri,  null, null);
	}
	public int deleteSingleMessage(int id){
		return contentResolver.delete(Uri.parse("content://sms/"+id), null, null);
	}
	/**
	 * For example, two messages with bodies of 10 and 25 characters give {2, 35}. The thread is
	 * deleted even when the list is null or empty.
	 */
	public long[] freeAllDetailsMessage(List<MessageInfo> messageInfos,int threadId){
		long size=0;
		long count=0;
		for(int i=0;messageInfos!=null&&i<messageInfos.size();i++){
			MessageInfo messageInfo=messageInfos.get(i);
			size+=messageInfo.getBody().length();//短信内容长度
		}
		count=messageInfos == null ? 0 : messageInfos.size();
		deleteThread(threadId);
		return new long[] { count, size };
	}
	/**
	 * Only selected messages are counted, measured and deleted, one provider call each.
	 */
	public long[] freeDetailsMessage(List<MessageInfo> messageInfos) {
		long size = 0;
		long count = 0;
		for (int i = 0; messageInfos != null && i < messageInfos.size(); i++) {
			MessageInfo messageInfo = messageInfos.get(i);
			if (messageInfo.isSelected()) {
				count++;
				size += messageInfo.getBody().length();//短信内容长度
				deleteSingleMessage(messageInfo.getId());
			}
		}
		return new long[] { count, size };
	}
	 /**
	  * The date is in epoch milliseconds and is formatted in the device's default time zone.
	  */
	 public String time2String(long time) {
		  SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//小写的mm表示的是分钟  
		  Date  currentTime=new Date(time); 
		  return format.format(currentTime);
	}
}
