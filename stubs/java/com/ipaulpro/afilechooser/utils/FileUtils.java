// Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser), which no registry serves: only the members this app calls.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/** file: 取路径，content: 查 MediaStore 的 DATA 列，其他返回 null。 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Storage-framework document URIs are queried as they are here; the library's getPath
		// first maps external-storage, download and media document ids to their own URIs.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor c = context.getContentResolver().query(uri,
					new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (c == null) return null;
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}
		return null;
	}

	/** 把图片以 JPEG 存到 dir/name，返回文件路径，失败返回 null。 */
	public static String saveFile(Context context, String dir, String name, Bitmap bitmap) {
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
