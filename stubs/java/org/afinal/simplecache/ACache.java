// Stand-in for ASimpleCache (org.afinal.simplecache), which no registry serves: only the members this app calls.
package org.afinal.simplecache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个键一个文件，放在 getCacheDir()/ACache 下。
 */
public class ACache {
	private File mDir;

	/**
	 * No size or count limit is kept, whereas the library's cache manager deletes the oldest files
	 * once its limits are passed.
	 */
	private ACache(File dir) {
		mDir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context ctx) {
		// This returns a new instance on every call; the library keeps one instance per directory.
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		return new File(mDir, String.valueOf(key.hashCode()));
	}

	private void putString(String key, String value) {
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String read(String key) {
		File f = file(key);
		if (!f.exists()) return null;
		try {
			byte[] b = new byte[(int) f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			in.readFully(b);
			in.close();
			return new String(b, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void put(String key, JSONObject value) {
		putString(key, value.toString());
	}

	public void put(String key, JSONArray value) {
		putString(key, value.toString());
	}

	public void put(String key, Serializable value) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
			out.writeObject(value);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String s = read(key);
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			String s = read(key);
			return s == null ? null : new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists()) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			Object o = in.readObject();
			in.close();
			return o;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean remove(String key) {
		return file(key).delete();
	}
}
