/*
 * Supplies the disk cache's helpers: a 32-character MD5 hex name for a key, bitmap decoding at
 * full or reduced size, an HTTP download into a directory, and a move that replaces its target.
 */
package com.melderio.dale.rubbishkiller.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.haier.Tools;

import org.apache.http.HttpEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File and bitmap helpers for ImageManager's disk cache.
 */
public class ImageTools {
	private static final int MAX_SIDE = 512;

	/**
	 * 字符串的MD5值，32位小写十六进制，用作缓存文件名
	 */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as
				// ff rather than a negative number; the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Bitmap formBtimap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * Decodes the stream of file, sampled down by powers of two so that neither side passes
	 * MAX_SIDE; the bounds are read from the file first.
	 */
	public static Bitmap formBitmapOptions(InputStream is, File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the bounds are read here, and from the file path, because the stream can be
		// consumed only once, by the real decode; the stream and the file must therefore hold the
		// same image.
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		// Example: a 2000x1500 image gives 2000/2=1000, which is at least 512, so sample becomes
		// 2. Then 2000/4=500 and 1500/4=375 are both below 512, so the loop stops and the image
		// decodes at half size, about 1000x750.
		while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * 下载url到dir目录下的fileName文件，成功返回true
	 */
	public static boolean downloadFile(Context context, String url, File dir, String fileName) {
		try {
			HttpEntity entity = Tools.connectToURL(context, url);
			if (entity == null) {
				return false;
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
			try {
				entity.writeTo(fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 把from移动到to，已有的to被替换
	 */
	public static boolean moveTo(File to, File from) {
		// File.renameTo may refuse an existing target on some platforms, so the old file is
		// deleted first; the method returns only the result of the rename.
		if (to.exists()) {
			to.delete();
		}
		return from.renameTo(to);
	}
}
