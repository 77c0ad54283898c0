/*
 * Builds a call-log list with one entry per distinct number, each entry carrying how many calls
 * that number has, and deletes all calls for chosen numbers. getCallLogsGroupBy reads the whole
 * call log in the provider's default order and keeps only the first row seen for each number. For
 * every row it runs getCount, a separate query, to get that number's row count. totalCount sums
 * the counts of the kept entries and is read through getTotalCount. The delete methods remove rows
 * by number and tally the rows actually deleted.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.melderio.dale.rubbishkiller.domain.ContactInfo;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactUtil {
	private Context context;//上下文
	private ContentResolver contentResolver;
	private int totalCount=0;//记录总数
	public ContactUtil(Context context) { //创建对象的时候就获取contentResolver
		this.context=context;
		contentResolver=context.getContentResolver();
	}
	public List<ContactInfo>getCallLogsGroupBy(String groupBy){
		totalCount=0;
		List<ContactInfo> contactInfos=new ArrayList<ContactInfo>();
		Cursor cursor=contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID,CallLog.Calls.CACHED_NAME,
				                         CallLog.Calls.NUMBER,CallLog.Calls.DATE,CallLog.Calls.DURATION
		                                 ,CallLog.Calls.TYPE}, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContactInfo contactInfo=new ContactInfo();
				// The count query runs for every row, including rows that are later dropped as
				// repeats of a number already listed.
				contactInfo.setCount(getCount(cursor.getString(2)));
				contactInfo.setId((int)cursor.getLong(0));
				contactInfo.setDate(time2String(cursor.getLong(3)));
				contactInfo.setDuration(getDuration(cursor.getLong(4)));
				contactInfo.setNumber(cursor.getString(2));
				contactInfo.setType(cursor.getInt(5));
				if(cursor.getString(1)==null||cursor.getString(1).equals("")||cursor.getString(1).equals("null")){
					contactInfo.setName(contactInfo.getNumber());
				}else{
					contactInfo.setName(cursor.getString(1));
				}
				int i,flag=0;
				// A linear search of the entries kept so far; the first row seen for a number
				// wins.
				for(i=0;contactInfos!=null&&i<contactInfos.size();i++){
					ContactInfo tempContactInfo=contactInfos.get(i);
					if(tempContactInfo.getNumber().equals(contactInfo.getNumber())){
						flag++;
						break;
					}
				}
				if(flag==0){
					contactInfos.add(contactInfo);
					// For example, rows for numbers A, B, A give entries A with count 2 and B with
					// count 1, and totalCount 3.
					totalCount+=contactInfo.getCount();
				}
			}
			cursor.close();
		}else{
			contactInfos=null;
		}
		return contactInfos;
	}

	public int getCount(String number){
		// A null projection is enough here, because only the number of matching rows is used.
		Cursor cursor=contentResolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER+"=?", new String[]{number}, null);
		int i=(cursor==null)?0:cursor.getCount();
		if(cursor!=null){
			cursor.close();
		}
		return i;
	}
	  public String time2String(long time) {
		  SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//小写的mm表示的是分钟  
		  Date  currentTime=new Date(time); 
		  return format.format(currentTime);
	  }
	/**
	 * time is the call's duration in seconds, formatted as ContactDetailsUtil does, e.g. 3725
	 * gives 01:02:05.
	 */
	public String getDuration(long time) {
		return new ContactDetailsUtil(context).getDuration(time);
	}
	public int getTotalCount() {
		return totalCount;
	}
	/**
	 * 删除通话记录
	 */
	public int deleteCallLog(String where) {
		return contentResolver.delete(android.provider.CallLog.Calls.CONTENT_URI,where,null);
	}
	/**
	 * Removes every call for each selected number, so one entry can remove several rows.
	 */
	public long[] deleteContact(List<ContactInfo> contactInfos){
		long count=0;
		long size=0;
		for(int i=0;contactInfos!=null&&i<contactInfos.size();i++){
			ContactInfo contactInfo=contactInfos.get(i);
			if(contactInfo.isSelected()){
				int deleted=contentResolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[]{contactInfo.getNumber()});
				count+=deleted;
				// 48 bytes for each row deleted, e.g. deleting 2 rows and then 3 gives 240.
				size+=48*deleted;
			}
		}
		return new long[]{count,size};
	}
	/**
	 * Like deleteContact, but for every entry whatever its selection.
	 */
	public long[] deleteAllContact(List<ContactInfo> contactInfos){
		long count=0;
		long size=0;
		for(int i=0;contactInfos!=null&&i<contactInfos.size();i++){
			ContactInfo contactInfo=contactInfos.get(i);
			int deleted=contentResolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[]{contactInfo.getNumber()});
			count+=deleted;
			size+=48*deleted;
		}
		return new long[]{count,size};
	}
}
