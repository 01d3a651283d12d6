/*
 * Builds paths in the app's disk cache and writes an image loaded from a given path into it as a
 * PNG. The file is named after the current time. getDiskCachePath chooses the cache root.
 * getSavePath and saveBitmapToLocal both add the same "/file/" subfolder to it. saveBitmapToLocal
 * loads the image through getBitmapFromLocal, names it with getFileName and writes it there.
 */
package com.lorvefen.tmeme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class LocalCacheUtils {
	private Context mContext;
	private static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WerbNews";

	public LocalCacheUtils(Context context) {
		mContext = context;
	}


	/**
	 * The external cache is used when external storage is mounted, or when it is built in and not
	 * removable. Only when both tests fail does it fall back to the internal cache directory.
	 */
	public String getDiskCachePath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			return context.getExternalCacheDir().getAbsolutePath();
		} else {
			return context.getCacheDir().getAbsolutePath();
		}
	}

	public String getSavePath() {
		return getDiskCachePath(mContext) + "/file/";
	}


	public String getFileName() {
		// Names are the millisecond clock plus ".png". Two saves in the same millisecond get the
		// same name, and the later write replaces the earlier file.
		return String.valueOf(System.currentTimeMillis()) + ".png";
	}


	public Bitmap getBitmapFromLocal(String path) {

		try {
			Bitmap bitmap = Utils.getBitmap(path);
			return bitmap;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns only the bare file name, not the full path; the file lies under getSavePath(). Returns
	 * null when the image cannot be loaded or written.
	 */
	public String saveBitmapToLocal(String path) {
		String fileName = null;
		try {
			Bitmap bitmap = getBitmapFromLocal(path);
			fileName = getFileName();
			File cacheFile = new File(getDiskCachePath(mContext) + "/file/" + fileName);
			// The "/file/" folder is created on first use because FileOutputStream does not create
			// missing parent directories.
			File parentFile = cacheFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			//压缩格式
			try (FileOutputStream out = new FileOutputStream(cacheFile)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileName = null;
		}
		return fileName;
	}
}
