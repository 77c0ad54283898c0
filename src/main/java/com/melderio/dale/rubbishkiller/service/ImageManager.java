/*
 * Loads bitmaps by key, either an image URL or a contact number, and hands them to an
 * ImageDownloaderCallback. A lookup tries a bounded access-ordered memory cache, then a
 * soft-reference cache fed by its evictions, then, if a cache directory was given, a file on disk;
 * otherwise a thread or AsyncTask fetches the image. Workers end by posting LOAD_END or SEARCH_END
 * to mMainHandler, which caches the bitmap, removes the key's callback from mCallbackMap and calls
 * it. A key stays in mCallbackMap from request until that message arrives, so repeat requests wait
 * instead of starting a second fetch.
 */
package com.melderio.dale.rubbishkiller.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melderio.dale.rubbishkiller.util.MyUtil;
import com.haier.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;

public class ImageManager {

	public final static int LOAD_THREAD_OK = 0;

	public final static int LOAD_END = 1;

	public final static int SEARCH_END = 2;
	
	/**
	 * Passed as the progress string through imageUpdateProgress when decoding runs out of memory,
	 * so callers can tell it from a percentage.
	 */
	private final static String outOfMemory = "OutOfMemoryError"; 

	/**
	 * Static and overwritten by each constructor, so the newest instance's cacheCount sets the
	 * eviction limit for all instances; the initial 30 only sizes the soft cache at class load, to
	 * 30 / 2 = 15.
	 */
	private static int HARD_CACHE_CAPACITY = 30;

	// 缓存图片
	private final HashMap<String, Bitmap> mHardBitmapCache;

	// 缓存软引用图片
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	// 回调队列
	private HashMap<String, ImageDownloaderCallback> mCallbackMap;

	/**
	 * Cache directory with a trailing slash, joined directly with file names; for "/sdcard/img" it
	 * becomes "/sdcard/img/". Null after the one-argument constructor.
	 */
	private String cacheFileDirs;

	/**
	 * Internal app cache directory where downloads are first written before being moved into
	 * cacheFileDirs.
	 */
	private File tempFile;
	
	/**
	 * The cache directory without the added slash; chackCacheDirs tests it to decide whether disk
	 * caching is on.
	 */
	private String cachePath;
	
	private Context appContext;

	/**
	 * Created without a Looper argument, so it handles messages on the thread that built this
	 * manager; build it on the main thread if callbacks touch views.
	 */
	private final Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both cases cache a non-null bitmap, then remove and call the key's callback, so a
			// failed load with a null bitmap still frees the key and notifies the caller.
			switch (msg.what) {
			// 下载图片完毕
			case LOAD_END:
				Bundle bundle = msg.getData();
				String imageUrl = bundle.getString("imageUrl");
				int itemId = bundle.getInt("itemId");
				Bitmap bitmap = (Bitmap) msg.obj;
				
				// 放入缓存
				if(bitmap != null)
				addBitmapToCache(imageUrl, bitmap);
				// 调callback
				ImageDownloaderCallback imageCallback = mCallbackMap
						.remove(imageUrl);

				if (imageCallback != null) {
					imageCallback.imageLoaded(bitmap, imageUrl, itemId);
				}
				break;
			case SEARCH_END:
				bundle = msg.getData();
				String number = bundle.getString("number");
				Bitmap bmp = (Bitmap) msg.obj;
				if(bmp != null)
					addBitmapToCache(number, bmp);
				
				ImageDownloaderCallback callback = mCallbackMap
				.remove(number);
				if(callback != null){
					callback.imageSearchComplected(bmp, number);
				}
				break;
			}
		}
	};

	/**
	 * Sets no cache directory, so chackCacheDirs answers false and the disk steps are skipped.
	 */
	public ImageManager(Context context, int cacheCount) {
		appContext = context.getApplicationContext();
		mCallbackMap = new HashMap<String, ImageDownloaderCallback>();
		HARD_CACHE_CAPACITY = cacheCount;
		// With accessOrder true, get and put move an entry to the newest end; when a put pushes
		// size past HARD_CACHE_CAPACITY, the least recently used entry moves to the soft cache and
		// leaves here. With capacity 30, the 31st distinct key demotes the oldest one.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
				HARD_CACHE_CAPACITY / 2, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Bitmap> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					mSoftBitmapCache.put(eldest.getKey(),
							new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else {
					return false;
				}
			}
		};

	}
	
	/**
	 * 构造方法
	 * @param context
	 * @param cacheFileDirs   逻辑缓存目录
	 * @param cacheCount   一级缓存大小
	 */
	public ImageManager(Context context, String cacheFileDirs, int cacheCount) {
		this.cacheFileDirs = cacheFileDirs + "/";
		this.cachePath = cacheFileDirs;
		tempFile = context.getCacheDir();
		appContext = context.getApplicationContext();
		mCallbackMap = new HashMap<String, ImageDownloaderCallback>();
		HARD_CACHE_CAPACITY = cacheCount;
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
				HARD_CACHE_CAPACITY / 2, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Bitmap> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					mSoftBitmapCache.put(eldest.getKey(),
							new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else {
					return false;
				}
			}
		};

	}

	/**
	 * 加载图片方法， 客户端调用此方法时需要自己进行错误处理
	 * 
	 * true：图片已经在缓存中，main线程中加载了图片 false:图片不在缓存中or网络访问错误，需要启动异步线程进行下载
	 */
	public boolean loadImage(String urlPath, int itemId,
			ImageDownloaderCallback imageCallback) {
		// Returns true on a memory hit, with the callback already called, or on a disk hit, with
		// delivery posted through mMainHandler; false when queued behind a pending request or when
		// a download thread was started.
		boolean result = true;
		Log.e("test", "test1");
		Bitmap bitmap = getBitmapFromCache(urlPath);
		if (bitmap != null) {
			imageCallback.imageLoaded(bitmap, urlPath, itemId);
			Log.e("test", "test2");
		} else {
			String imagePath = urlPath;
			Log.e("test", "test3");
			// A pending key means a fetch is already running; put replaces the earlier callback,
			// so only the latest caller for that key is notified.
			if (mCallbackMap.containsKey(urlPath)) {
				// 已经提交了下载操作，把回调放入队列
				mCallbackMap.put(urlPath, imageCallback);
				Log.e("test", "test4");
				result = false;
			} else {
				// Registered before loading so the handler finds it when LOAD_END arrives,
				// including for the disk hit below.
				mCallbackMap.put(urlPath, imageCallback);
				// 先尝试从磁盘加载到缓存
				Log.e("test", "sajdfkljaksldf:" + chackCacheDirs());
				if (chackCacheDirs()) {
					// urlPath itself is used as the file path here, so this step finds something
					// only when the caller passes a local path.
					bitmap = tryLoadFromCache(imagePath);
					if (bitmap != null) {
						Message msg = mMainHandler.obtainMessage(LOAD_END);
						msg.obj = bitmap;
						Bundle bundle = new Bundle();
						bundle.putString("imageUrl", urlPath);
						bundle.putInt("itemId", itemId);
						msg.setData(bundle);
						mMainHandler.sendMessage(msg);
						Log.e("test", "test5");
						return result;
					} else {
						Log.e("test", "test55");
					}
				}
				// 缓存和磁盘中都不存在，启动下载
				DownloadBitmapTask task = new DownloadBitmapTask();
				// The thread downloads into tempFile under the URL's MD5 plus ".jpg", the same
				// name later used inside cacheFileDirs.
				task.init(mMainHandler, tempFile, ImageTools.getMD5Str(urlPath)
						+ ".jpg", urlPath, itemId);
				new Thread(task).start();
				Log.e("test", "test6");
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Same flow as loadImage, but the disk lookup uses cacheFileDirs plus the URL's MD5 name,
	 * progress strings are reported, and the download runs in an AsyncTask, so call it from the
	 * main thread.
	 */
	public boolean loadImageAsync(String urlPath, int itemId,
			ImageDownloaderCallback imageCallback) {
		Log.e("test", "test1");
		boolean result = true;
		Bitmap bitmap = getBitmapFromCache(urlPath);
		if (bitmap != null) {
			imageCallback.imageLoaded(bitmap, urlPath, itemId);
			imageCallback.imageUpdateProgress("100", itemId);
		} else {
			String imagePath = cacheFileDirs + ImageTools.getMD5Str(urlPath) + ".jpg";
			if (mCallbackMap.containsKey(urlPath)) {
				// 已经提交了下载操作，把回调放入队列
				mCallbackMap.put(urlPath, imageCallback);
				result = false;
			} else {
				mCallbackMap.put(urlPath, imageCallback);
				// 先尝试从磁盘加载到缓存
				if (chackCacheDirs()) {
					// An out-of-memory decode returns null here and falls through to a fresh
					// download.
					bitmap = tryLoadFromCacheAsync(imagePath, itemId);
					if (bitmap != null) {
						Message msg = mMainHandler.obtainMessage(LOAD_END);
						msg.obj = bitmap;
						Bundle bundle = new Bundle();
						bundle.putString("imageUrl", urlPath);
						bundle.putInt("itemId", itemId);
						msg.setData(bundle);
						mMainHandler.sendMessage(msg);
						return true;
					} 
				}			
				ImageDownloadAsync downloadAsync = new ImageDownloadAsync(appContext, mMainHandler, tempFile, ImageTools.getMD5Str(urlPath)
						+ ".jpg", urlPath, itemId);
				// The task calls this callback directly with "0", percentages, "100" or "-100",
				// independent of mCallbackMap.
				downloadAsync.setImageDownloaderCallback(imageCallback);
				downloadAsync.execute(urlPath);		
				result = false;
			}
		}			
		return result;
	}

	/**
	 * 搜索图片
	 * 
	 * @param number
	 *            联系人号码
	 * @param imageCallback
	 * @return
	 */
	public boolean searchImage(String number, ImageDownloaderCallback imageCallback){
		// Returns true only on a memory hit, where the callback runs at once; otherwise the answer
		// arrives later as SEARCH_END. Numbers share the same caches and callback map as URLs.
		boolean result = false;
		Bitmap bmp = getBitmapFromCache(number);
		if(bmp != null){
			imageCallback.imageSearchComplected(bmp,number);
			result = true;
		}else{
			if(mCallbackMap.containsKey(number)){
				mCallbackMap.put(number, imageCallback);
			}else{
				mCallbackMap.put(number, imageCallback);				
				SearchBitmapTask task = new SearchBitmapTask();				
				task.init(mMainHandler, number);
				// MyUtil.cachePhoto runs on this new thread with the app's ContentResolver, and
				// whatever it returns is posted back.
				new Thread(task).start();
			}
		}
		return result;
	}

	/**
	 * 获得缓存图片
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap;
		synchronized (mHardBitmapCache) {
			bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// Move element to the most recent position, so that it is removed last
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		// 尝试从软引用缓存中获取
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		// A hit is promoted back to the hard cache; the soft entry is removed either way, so a
		// reference already cleared by the garbage collector counts as a miss and is dropped.
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap != null) {
				// Bitmap found in soft cache
				// 将图片移入一级缓存
				mHardBitmapCache.put(url, bitmap);
			}
			// 从软引用中删除
			mSoftBitmapCache.remove(url);
		} else {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Decodes the file at urlPath on the calling thread and caches a non-null result under
	 * urlPath; no network access happens here.
	 */
	public Bitmap getBitmapFromDownload(String urlPath) {
		Bitmap bitmap = tryLoadFromCache(urlPath);
		if (bitmap != null) {
			addBitmapToCache(urlPath, bitmap);
		}
		return bitmap;
	}

	private void addBitmapToCache(String url, Bitmap bitmap) {
		synchronized (mHardBitmapCache) {
			// Removing first puts a re-added key at the newest end; the put may demote the least
			// recently used entry to the soft cache.
			mHardBitmapCache.remove(url);
			mHardBitmapCache.put(url, bitmap);
		}
	}

	/**
	 * 释放所有回调
	 */
	public void release() {
		// Workers still post and the handler still caches their bitmaps, but no callback is found
		// to call.
		mCallbackMap.clear();

	}

	/**
	 * 尝试从缓存文件中加载图片
	 */
	private Bitmap tryLoadFromCache(String picName) {

		Bitmap bm = null;
		// Yields null when the file is missing, cannot be opened, or decoding runs out of memory;
		// the memory case empties both caches and requests garbage collection first.
		if (haveCacheFile(picName)) {
			try {
				FileInputStream is = new FileInputStream(picName);
				bm = ImageTools
						.formBitmapOptions(is, new File(picName));
				Log.e("bitmap", "bitmap" + bm);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				mHardBitmapCache.clear();
				mSoftBitmapCache.clear();
				System.gc();
			}
		}
		return bm;
	}
	
	private Bitmap tryLoadFromCacheAsync(String picName, int itemId) {

		Bitmap bm = null;
		if (haveCacheFile(picName)) {
			try {
				FileInputStream is = new FileInputStream(picName);
				bm = ImageTools
						.formBitmapOptions(is, new File(picName));
				Log.e("bitmap", "bitmap" + bm);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				mHardBitmapCache.clear();
				mSoftBitmapCache.clear();
				System.gc();
				ImageDownloaderCallback imageCallback = mCallbackMap.remove(picName);
				if (imageCallback != null) {
					imageCallback.imageUpdateProgress(outOfMemory, itemId);
				}
			}
		}
		return bm;
	}

	// 判断缓存文件夹是否存在，不存在则创建
	private boolean chackCacheDirs() {
		// A manager built without a cache directory has no disk cache.
		if (cachePath == null) {
			return false;
		}
		File dirs = new File(cachePath);
		if (!dirs.exists()) {
			return dirs.mkdirs();
		} else {
			return true;
		}
	}

	// 检查缓存文件夹中图片是否存在
	private boolean haveCacheFile(String imagePath) {
		File file = new File(imagePath);
		Log.e("path", "path" + imagePath + "kkk" + file.exists());
		return file.exists();
	}

	// 清空应用缓存目录
	private boolean clearAllCache() {
		File dirs = appContext.getCacheDir();
		if (dirs != null && dirs.exists() && dirs.isDirectory()) {
			for (File item : dirs.listFiles()) {
				item.delete();
			}
			return dirs.delete();
		} else {
			return false;
		}
	}

	/**
	 * 回调接口，客户端定义此回调，实现此方法，处理图片下载完成后更新界面
	 */
	public interface ImageDownloaderCallback {
		/**
		 * itemId comes back unchanged so the caller can match the result to its item; bitmap is
		 * null after a failed load.
		 */
		void imageLoaded(Bitmap bitmap, String imageUrl, int itemId);

		void imageSearchComplected(Bitmap bitmap, String number);
		
		/**
		 * Receives "0" at start, whole percentages while downloading, "100" on success, "-100" on
		 * failure, or the OutOfMemoryError string.
		 */
		void imageUpdateProgress(String updateProgress, int itemId);
	};
	
	/**
	 * 内存溢出回调
	 */
	public interface OutOfMemoryCallback {
		void outOfMemory();
	};

	/**
	 * 下载图片线程，完成后释放队列中的callback
	 */

	class DownloadBitmapTask implements Runnable {

		private Handler mHandler;

		private File fileDirs;

		private String fileName;

		private String url;

		private int itemId;

		public void init(Handler handler, File fileDirs, String fileName,
				String url, int itemId) {
			mHandler = handler;
			this.fileDirs = fileDirs;
			this.fileName = fileName;
			this.url = url;
			this.itemId = itemId;
		}

		@Override
		public void run() {
			boolean result = false;
			// Prepared up front so every exit, including the exception path, posts LOAD_END and
			// frees the key in mCallbackMap; without it later requests for this URL would only
			// queue callbacks.
			Message msg = mHandler.obtainMessage(LOAD_END);
			Bundle bundle = new Bundle();
			bundle.putString("imageUrl", url);
			bundle.putInt("itemId", itemId);
			msg.setData(bundle);
			Bitmap bitmap = null;
			try {
				// On false nothing is decoded and a null bitmap is posted.
				result = ImageTools.downloadFile(appContext, url, fileDirs, fileName);
				if (result) {
					try {
						File tempFile = new File(fileDirs, fileName);
						FileInputStream is = new FileInputStream(tempFile);
						try {
							bitmap = ImageTools.formBtimap(is);
						} catch (OutOfMemoryError e) {
							Log.e("error", "out of memory");
							// 清空一级缓存和二级缓存
							synchronized (mHardBitmapCache) {
								mHardBitmapCache.clear();
							}
							mSoftBitmapCache.clear();
							System.gc();
						}
						// 生成图片成功，放入缓存
						if (bitmap != null & chackCacheDirs()) {
							ImageTools.moveTo(new File(cacheFileDirs, fileName),
									tempFile);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				mHandler.sendMessage(msg);
				e.printStackTrace();
				return;
			}
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
			Log.e("error", "thread over");
		}

	}

	class SearchBitmapTask implements Runnable {

		private Handler mHandler;

		private String number;

		public void init(Handler handler, String number) {
			mHandler = handler;
			this.number = number;
		}

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage(SEARCH_END);
			Bundle bundle = new Bundle();
			bundle.putString("number", number);
			msg.setData(bundle);
			Bitmap bitmap = MyUtil.cachePhoto(appContext.getContentResolver(), number);
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}

	}

	class ImageDownloadAsync extends AsyncTask<String, String, Bitmap> {

		private Handler mHandler;

		private File fileDirs;

		private String fileName;
		
		private String url;

		private int itemId;
		
		private Bitmap resultBitmap;
		
		private ImageDownloaderCallback callBack;
		
		private Context context;
		
		private String cacheDir;

		public ImageDownloadAsync(Context context, Handler handler, File fileDirs, String fileName,
				String url, int itemId) {
			mHandler = handler;
			this.fileDirs = fileDirs;
			this.fileName = fileName;
			this.url = url;
			this.itemId = itemId;
			this.context = context;
		}
		
		public void setImageDownloaderCallback(ImageDownloaderCallback callback){
			callBack = callback;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String replacedUrl = url.replace(" ", "%20");
			Bitmap bitmap = null;
			try {
				HttpEntity entity = Tools.connectToURL(context, replacedUrl);
				if (entity == null) {
					return null;
				}
				long length = entity.getContentLength();
				// A content length of 0 or below, as when it is unknown, skips the download, so
				// nothing is written and onPostExecute reports "-100".
				if (length > 0) {
					if (!fileDirs.exists()) {
						fileDirs.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(new File(fileDirs,
							fileName + ".tmp"));
					InputStream is = entity.getContent();
					byte[] b = new byte[1024];

					long resultSize = 0;
					long tempSize = 0;
					int len = 0;
					while ((len = is.read(b)) != -1) {

						resultSize += len;
						tempSize += len;
						// 每下载约1%汇报一次进度
						if (((int) (100 * tempSize / length)) >= 1) {
							this
									.publishProgress(""
											+ (int) (100 * resultSize / length));
							tempSize = 0;
						}

						fos.write(b, 0, len);

					}
					 fos.flush();
					 fos.close();
					 is.close();
					 ImageTools.moveTo(new File(cacheFileDirs, fileName),
					 new File(fileDirs, fileName + ".tmp"));
					// 从缓存目录生成图片
					if (chackCacheDirs()) {
						File file = new File(cacheFileDirs, fileName);
						FileInputStream fileInputStream = new FileInputStream(file);
						try {
							resultBitmap = ImageTools.formBitmapOptions(fileInputStream, file);
						} catch (OutOfMemoryError e) {
							// 清空一级缓存和二级缓存
							synchronized (mHardBitmapCache) {
								mHardBitmapCache.clear();
							}
							mSoftBitmapCache.clear();
							// Drops every pending callback, not just this one, then reports the
							// out-of-memory string straight to this task's callback.
							mCallbackMap.clear();
							Log.e("error", "out of memory!!!!out of memory!!!!");
							System.gc();
							callBack.imageUpdateProgress(outOfMemory, itemId);
						}
						fileInputStream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This local stays null; the decoded image is kept in resultBitmap, which
			// onPostExecute checks and sends.
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Reports "100" or "-100" before posting LOAD_END, so the progress value reaches the
			// callback ahead of imageLoaded.
			Message msg = mHandler.obtainMessage(LOAD_END);
			Bundle bundle = new Bundle();
			bundle.putString("imageUrl", url);
			bundle.putInt("itemId", itemId);
			msg.setData(bundle);
			if (resultBitmap != null) {
				// 图片生成成功，进度设为100
				callBack.imageUpdateProgress("100", itemId);
				msg.obj = resultBitmap;
			} else {
				callBack.imageUpdateProgress("-100", itemId);
			}
			mHandler.sendMessage(msg);
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			Log.e("mytest", "updateProgress="+values[0]);
			callBack.imageUpdateProgress(values[0], itemId);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs before doInBackground, so "0" is the first progress value this task sends.
			callBack.imageUpdateProgress("0", itemId);
			super.onPreExecute();
		}

	}
}
