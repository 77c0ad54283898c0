/*
 * Reads and deletes call-log rows for one phone number through the ContentResolver.
 * getCallDetailsLog queries the call log for exact matches on the number in the provider's default
 * order, maps each row to a ContactInfo, and counts the rows in totalCount. Because getTotalCount
 * only reads that field, it is meaningful only after a query. The two delete methods remove rows
 * by _id and return {rows, bytes}, counting 48 bytes for each row.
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

public class ContactDetailsUtil {
	private Context context;//上下文
	private ContentResolver contentResolver;
	private int totalCount=0;//记录总数
	public ContactDetailsUtil(Context context) { //创建对象的时候就获取contentResolver
		this.context=context;
		contentResolver=context.getContentResolver();
	}
	public List<ContactInfo>getCallDetailsLog(String number){
		// The count is reset so that each query reports only its own rows.
		totalCount=0;
		List<ContactInfo> contactInfos=new ArrayList<ContactInfo>();
		// The order of this projection fixes the column indexes 0 to 5 read below.
		Cursor cursor=contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID,CallLog.Calls.CACHED_NAME,
				                         CallLog.Calls.NUMBER,CallLog.Calls.DATE,CallLog.Calls.DURATION
		                                 ,CallLog.Calls.TYPE}, CallLog.Calls.NUMBER+"=?", new String[]{number}, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContactInfo contactInfo=new ContactInfo();
				contactInfo.setId((int)cursor.getLong(0));
				contactInfo.setDate(time2String(cursor.getLong(3)));
				contactInfo.setDuration(getDuration(cursor.getLong(4)));
				contactInfo.setNumber(cursor.getString(2));
				contactInfo.setType(cursor.getInt(5));
				// When the cached name is null, empty or the literal text "null", the number is
				// shown as the name.
				if(cursor.getString(1)==null||cursor.getString(1).equals("")||cursor.getString(1).equals("null")){
					contactInfo.setName(contactInfo.getNumber());
				}else{
					contactInfo.setName(cursor.getString(1));
				}
				contactInfos.add(contactInfo);
				totalCount++;
			}
			cursor.close();
		}else{
			// A null cursor makes the method return null rather than an empty list, and totalCount
			// stays 0.
			contactInfos=null;
		}
		return contactInfos;
	}
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * time is in seconds. For example, 3725 gives hour 1, minute 2 and second 5, which prints as
	 * "01:02:05".
	 */
	public String getDuration(long time) {
		 String hourStr,minuteStr,secondStr;
        int duration = (int) time;
        int second  = duration%60;  
        int minute =  duration/60%60;
        int hour   =  duration/60/60%60;
        // Values from 0 to 9 get a leading zero, so each field is two digits when the value is
        // below 100.
        if(hour>=0&&hour<=9){
       	 hourStr = "0"+hour;
        }else{
       	 hourStr=hour+"";
        }
        if(minute>=0&&minute<=9){
       	 minuteStr = "0"+minute;
        }else{
       	 minuteStr=minute+"";
        }
        if(second>=0&&second<=9){
       	 secondStr = "0"+second;
        }else{
       	 secondStr=second+"";
        }
        return hourStr+":"+minuteStr+":"+secondStr;
	}
	/**
	 * Only selected entries are deleted. Each one adds 1 to the count and 48 to the size whatever
	 * the delete call returns, so three selected entries give {3, 144}.
	 */
	public long[] deleteContactDetails(List<ContactInfo> contactInfos){
		long count=0;
		long size=0;
		for(int i=0;contactInfos!=null&&i<contactInfos.size();i++){
			ContactInfo contactInfo=contactInfos.get(i);
			if(contactInfo.isSelected()){
				contentResolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID+"=?", new String[]{String.valueOf(contactInfo.getId())});
				count++;
				size+=48;
			}
		}
		return new long[]{count,size};
	}
	/**
	 * Deletes every entry without looking at its selection, using the same 48-bytes-per-row tally.
	 */
	public long[] deleteAllContactDetails(List<ContactInfo> contactInfos){
		long count=0;
		long size=0;
		for(int i=0;contactInfos!=null&&i<contactInfos.size();i++){
			ContactInfo contactInfo=contactInfos.get(i);
				contentResolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID+"=?", new String[]{String.valueOf(contactInfo.getId())});
				count++;
				size+=48;
		}
		return new long[]{count,size};
	}
	  /**
	   * The time is in epoch milliseconds and is formatted in the device's default time zone.
	   */
	  public String time2String(long time) {
		  SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//小写的mm表示的是分钟  
		  Date  currentTime=new Date(time); 
		  return format.format(currentTime);
	  }
}
