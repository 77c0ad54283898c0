/*
 * Reads each installed app's cache size and asks the system to free cache storage, and reports
 * both results to a Handler as Messages. getBufferInfos walks the installed packages and passes
 * each one to getPkgInfo with its list index, or -1 for the last one. getPkgInfo calls
 * getPackageSizeInfo through reflection, and its observer callback builds a BufferInfo and posts
 * it. Both clearing methods read free space on the data directory, call freeStorageAndNotify
 * through reflection with the total size minus one, and post the formatted change in free space
 * from their callback. Results arrive only through the handler, so the boolean return values say
 * only whether the reflective call went through.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.format.Formatter;

import com.melderio.dale.rubbishkiller.MainActivity;
import com.melderio.dale.rubbishkiller.domain.BufferInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class BufferUtil {
	private Context context;
	private static final int FREESTORAGECOMPLETEDFORMAIN=0x12c;
	public BufferUtil(Context context){
		this.context=context;
	}
	/**
	 * Turns a byte count into short readable text in the context's locale. It is used both for
	 * per-app cache sizes and for the freed space.
	 */
	public String formateFileSize(long size){
		return Formatter.formatFileSize(context, size);
	}
	public void getBufferInfos(final Handler handler) {
		   PackageManager pm=context.getPackageManager();
		   List<PackageInfo>pkgInfos=pm.getInstalledPackages(0);
		   // A null package list sends nothing. An empty list also sends nothing, so the handler
		   // then never gets GETBUFFERCOMPLETED.
		   for(int i=0;pkgInfos!=null&&i<pkgInfos.size();i++){
			   // With three packages the indexes passed are 0, 1 and -1.
			   if(i==pkgInfos.size()-1){
				   getPkgInfo(pkgInfos.get(i).applicationInfo,-1,handler);
			   }else{
				   getPkgInfo(pkgInfos.get(i).applicationInfo,i,handler);
			   }
		   }
		}
	/**
	 * The label, the system flag and the icon are read before the call and held in finals, so the
	 * observer callback can use them later.
	 */
	public void getPkgInfo(final ApplicationInfo ai,final int i, final Handler handler) {
		PackageManager pm=context.getPackageManager();
		// The label may be any CharSequence, a styled one among them, so its text is taken.
		final String  name=ai.loadLabel(pm).toString();
		final boolean isSystem=isSystemApp(ai);
		final Drawable drawable=ai.loadIcon(pm);
		try {
			// getPackageSizeInfo is looked up by reflection, so any failure lands in the catch
			// below and that package sends no entry.
			Method method=pm.getClass().getMethod("getPackageSizeInfo", String.class,IPackageStatsObserver.class);
			method.invoke(pm,ai.packageName, new IPackageStatsObserver.Stub(){
	                @Override
	                public void onGetStatsCompleted(PackageStats stats,
	                        boolean succeeded) {
	                	BufferInfo  bufferInfo=new BufferInfo();
	                	bufferInfo.setName(name);
	                	// The cache size is stored twice, once as display text and once as the raw
	                	// byte count.
	                	bufferInfo.setCacheSize(formateFileSize(stats.cacheSize));
	                	bufferInfo.setSystemApp(isSystem);
	                	bufferInfo.setDrawable(drawable);
	                	bufferInfo.setCacheSizeLong(stats.cacheSize);
	                	Message message=new Message();
	                	message.obj=bufferInfo;
	                	// arg1 carries the package's list index, or -1 for the last package.
	                	message.arg1=i;
	                	// GETBUFFERCOMPLETED marks the final package and GETBUFFERING any other, for
	                	// the handler to tell them apart.
	                	if(i==-1){
	                		message.what=MainActivity.GETBUFFERCOMPLETED;//最后一个应用
	                	}else{
	                		message.what=MainActivity.GETBUFFERING;
	                	}
	                	handler.sendMessage(message);
	                }
			});
		} catch (Exception e) {
			e.printStackTrace();
			// The last package still ends the batch, with no entry.
			if(i==-1){
				handler.sendEmptyMessage(MainActivity.GETBUFFERCOMPLETED);
			}
		} 
	 }
	public static boolean isSystemApp(ApplicationInfo applicationInfo){
		 //覆盖安装后的系统应用(FLAG_UPDATED_SYSTEM_APP)不算系统应用，其余带FLAG_SYSTEM的才算
		boolean systemapp=false;
		 // The updated-system check comes first, so an app with both flags counts as not a system
		 // app. An app with neither flag also returns false.
		 if((applicationInfo.flags& ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0){
		  systemapp=false;
		 }
		 else if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0){
		  systemapp=true;
		 }
		 return systemapp;
		}
	 /**
	  * Always sends FREESTORAGECOMPLETED: with the freed size text on completion, or with a null
	  * obj if the reflective call fails.
	  */
	 public  boolean  clesarAllBuffer(final Handler handler){
		 boolean success;
		 // Free space is read before the request, so the callback can compare it with the free
		 // space afterwards.
		 final long before=getPhoneAvailMemorySize();
		 PackageManager packageManager=context.getPackageManager();
		 try {
				Method method=packageManager.getClass().getMethod("freeStorageAndNotify", long.class,IPackageDataObserver.class);
				// The value is boxed because Method.invoke takes Object arguments and unboxes it
				// for the long parameter.
				final Long freeSize = Long.valueOf(getEnvironmentSize()-1);//确保把手机存储空间都清理了
				method.invoke(packageManager,freeSize,new IPackageDataObserver.Stub(){
					 @Override
					public void onRemoveCompleted(String packageName, boolean succeeded)
							throws RemoteException {
				        	// 清除完成
							long after=getPhoneAvailMemorySize();
							Message msg=new Message();
							msg.what=MainActivity.FREESTORAGECOMPLETED;
							// Math.abs keeps the freed amount positive. For example, 1,000,000
							// bytes free before and 1,500,000 after gives 500,000 bytes,
							// formatted.
							msg.obj=formateFileSize(Math.abs(after-before));
							handler.sendMessage(msg);
					}			 
				});
				// True only means the reflective call returned without throwing; the freed size
				// arrives later through the handler.
				success=true;
			} catch (Exception e) {
				e.printStackTrace();
	        	// 清除失败
				getPhoneAvailMemorySize();
				Message msg=new Message();
				msg.what = MainActivity.FREESTORAGECOMPLETED;
				handler.sendMessage(msg);
				success=false;
			}
		 return success;	 
	 }
	 /**
     * 获得手机剩余可用内存
     */
    public long getPhoneAvailMemorySize(){
    	// getBlockSize is widened to long when it is assigned, so the product is computed in long.
    	// For example, 1000 available blocks of 4096 bytes gives 4,096,000.
    	File path=Environment.getDataDirectory();
		StatFs stat=new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks*blockSize;
    }
	   /**
     * 返回当前系统的总存储空间
     */
    static long getEnvironmentSize() {
        // Same block arithmetic as getPhoneAvailMemorySize, but over all blocks on the data
        // partition rather than the available ones.
        File file = Environment.getDataDirectory();
        String path = file.getPath();
        StatFs stat = new StatFs(path);

        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks*blockSize;
    }

	/**
	 * Same as clesarAllBuffer but replies with FREEALLCOMPLETED, so the handler can tell the two
	 * callers apart.
	 */
	public boolean clesarAllBufferForAll(final Handler handler) {
		boolean success;
		 final long before=getPhoneAvailMemorySize();
		 PackageManager packageManager=context.getPackageManager();
		 try {
				Method method=packageManager.getClass().getMethod("freeStorageAndNotify", long.class,IPackageDataObserver.class);
				final Long freeSize = Long.valueOf(getEnvironmentSize()-1);
				method.invoke(packageManager,freeSize,new IPackageDataObserver.Stub(){
					 @Override
					public void onRemoveCompleted(String packageName, boolean succeeded)
							throws RemoteException {
				        	// 清除完成
							long after=getPhoneAvailMemorySize();
							Message msg=new Message();
							msg.what=MainActivity.FREEALLCOMPLETED;
							// Same freed-space arithmetic as in clesarAllBuffer.
							msg.obj=formateFileSize(Math.abs(after-before));
							handler.sendMessage(msg);
					}			 
				});
				success=true;
			} catch (Exception e) {
				e.printStackTrace();
	        	// 清除失败
				getPhoneAvailMemorySize();
				Message msg=new Message();
				msg.what = MainActivity.FREEALLCOMPLETED;
				handler.sendMessage(msg);
				success=false;
			}
		 return success;	 
	}
}
