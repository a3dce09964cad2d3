/*
 * Runs one HTTP request off the main thread. doInBackground opens the connection, writes the UTF-8
 * body if there is one, reads the whole reply and decodes it as UTF-8 text. onPostExecute then
 * passes that string to the callback on the main thread. Any exception becomes an empty string, so
 * callers treat an empty result as failure.
 */
package com.gallazo.bbt.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 后台发送一次 HTTP 请求，结果（失败时为空串）在主线程交给回调 */
public class RequestTask extends AsyncTask<String[], Void, String> {
	private static final String TAG = "RequestTask";

	private String mUrl;
	private String mMethod;
	private String mContent;
	private RequestTaskInterface mCallback;

	public RequestTask(Context context, String url, String method, String content,
			RequestTaskInterface callback) {
		mUrl = url;
		mMethod = method;
		mContent = content;
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String[]... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Allows 15000 ms to connect and 15000 ms between reads.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(mMethod);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// A null or empty body, as a GET passes, skips the output stream, so no body is sent.
			if (mContent != null && mContent.length() > 0) {
				byte[] data = mContent.getBytes("UTF-8");
				conn.setDoOutput(true);
				// The fixed length is the byte count, not the string length, because one UTF-8
				// character can take several bytes.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// getInputStream throws for HTTP error statuses, and the catch below turns that into
			// an empty result.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// Decoding after all bytes are collected keeps multi-byte characters intact even when
			// they are split across 4096-byte reads.
			String result = bos.toString("UTF-8");
			Log.d(TAG, "doInBackground, url=" + mUrl + ", result=" + result);
			return result;
		} catch (Exception e) {
			Log.e(TAG, "doInBackground, url=" + mUrl + ", " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// With a null callback, the request still runs and its result is discarded.
		if (mCallback != null) {
			mCallback.postExecute(result);
		}
	}
}
