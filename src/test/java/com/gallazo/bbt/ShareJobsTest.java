/*
 * Tests the share center under Robolectric against the test backend. They cover its list from the
 * server and from its cache when the server is down, deleting, uploading gallery and camera
 * photos, a failed upload, the picture viewer and sharing out. share() seeds the backend directly
 * with a file and a post, so tests begin with shares already listed. The Media provider stands in
 * for the phone's media store: it maps each inserted file path to an id, and the screen's pick and
 * capture requests resolve through it. menu() opens the share popup and returns the intent the
 * chosen item starts, which the tests answer with receiveResult().
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gallazo.bbt.activity.ShareCenterActivity;
import com.gallazo.bbt.activity.ViewPagerActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ShareJobsTest extends Harness {

	@Test
	public void listShowsServerSharesThenItsCacheWithServerDown() throws Exception {
		String auth = signedIn("13800000001", "secret1");
		ListView none = listOf(launch(ShareCenterActivity.class));
		// With no shares the screen says so and lists nothing.
		waitFor(() -> "暂无分享".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, none.getCount());

		share(auth, jpeg(1));
		ListView listed = listOf(launch(ShareCenterActivity.class));
		// Rows arrive after the request, so the test waits for the child count rather than
		// checking at once.
		waitFor(() -> listed.getChildCount() == 1);
		assertEquals("nick", text(listed.getChildAt(0), R.id.tv_sharer_name));

		backend.stop();
		ListView cached = listOf(launch(ShareCenterActivity.class));
		waitFor(() -> "服务器异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The server is stopped, yet the earlier share still shows, so the row comes from the
		// screen's cache.
		assertEquals(1, cached.getChildCount());
		assertEquals("分享了一张照片", text(cached.getChildAt(0), R.id.tv_shared_from));
	}

	@Test
	public void deleteRemovesShareFromServerAndList() throws Exception {
		String auth = signedIn("13800000001", "secret1");
		// Keeps the first share's id to delete it behind the screen's back.
		int gone = share(auth, jpeg(1));
		share(auth, jpeg(2));
		ListView lv = listOf(launch(ShareCenterActivity.class));
		waitFor(() -> lv.getChildCount() == 2);

		// deleted meanwhile from another phone: the server refuses, the row stays
		post(auth, 4134, new JSONObject().put("nid", gone));
		// Row 1 is the share removed above; in these tests the list shows the newer share first.
		lv.getChildAt(1).findViewById(R.id.btn_remove).performClick();
		waitFor(() -> "暂无分享".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, lv.getCount());

		lv.getChildAt(0).findViewById(R.id.btn_remove).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lv.getCount());
		// The backend holds no shares while the list still shows the row whose delete was refused.
		assertEquals(0, shares().length());
	}

	@Test
	public void galleryAndCameraPhotosBecomeShares() throws Exception {
		signedIn("13800000001", "secret1");
		ShareCenterActivity a = launch(ShareCenterActivity.class);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		// a photo in the gallery
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ContentResolver media = a.getContentResolver();
		byte[] photo = jpeg(1);
		File picked = new File(a.getExternalFilesDir(null), "picked.jpg");
		Files.write(picked.toPath(), photo);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, picked.getPath());
		// The first insert returns an id of 1, the gallery item the screen will resolve.
		Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

		Intent pick = menu(a, R.id.btn_popup_2);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result carries the gallery URI; the screen finds the file path through Media.query.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server serves exactly the picked bytes.
		assertArrayEquals(photo, served(0));
		// Clears the last toast so the next wait needs a new "分享成功".
		ShadowToast.reset();

		// the camera writes its photo into the item that the app asked for
		Intent take = menu(a, R.id.btn_popup_1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		byte[] shot = jpeg(2);
		// The output URI the screen asked the camera to fill; querying it gives the file path.
		Cursor item = media.query((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		item.moveToFirst();
		// The shot is written at that path, where the screen reads it once the result arrives.
		Files.write(new File(item.getString(0)).toPath(), shot);
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(shot, served(1));
		assertEquals(2, listOf(a).getCount());

		// the camera closed with no photo: the earlier shot is not sent again, nothing is listed
		shadowOf(a).receiveResult(menu(a, R.id.btn_popup_1), Activity.RESULT_CANCELED, null);
		long settled = System.currentTimeMillis() + 2000;
		// There is no toast to wait for here, so the test lets two seconds pass before checking
		// nothing was sent.
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(2, listOf(a).getCount());
		assertEquals(2, shares().length());
	}

	@Test
	public void failedUploadSaysSoAndListsNothing() throws Exception {
		signedIn("13800000001", "secret1");
		ShareCenterActivity a = launch(ShareCenterActivity.class);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		// the upload token comes, then the server is gone before the photo is uploaded
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			task.run();
			backend.stop();
		});
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent take = menu(a, R.id.btn_popup_1);
		// Writes the photo to this fixed file before the result arrives.
		Files.write(new File(Environment.getExternalStorageDirectory(), "avatarImage.jpg").toPath(), jpeg(1));
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
		waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failed upload lists nothing.
		assertEquals(0, listOf(a).getCount());
	}

	@Test
	public void tappingPictureOpensViewerAtIt() throws Exception {
		String auth = signedIn("13800000001", "secret1");
		share(auth, jpeg(1));
		share(auth, jpeg(2));
		ShareCenterActivity a = launch(ShareCenterActivity.class);
		ListView lv = listOf(a);
		waitFor(() -> lv.getChildCount() == 2);

		lv.getChildAt(1).findViewById(R.id.iv_shared_video).performClick();
		Intent view = nextStarted(a);
		ArrayList<String> urls = view.getBundleExtra("bundle").getStringArrayList("urls");
		// Row 1's picture is the first share, and it appears at index 1 of the URL list.
		assertEquals(shares().getJSONObject(0).getJSONArray("picList").getString(0), urls.get(1));
		ViewPager pager = (ViewPager) launch(ViewPagerActivity.class, view).findViewById(R.id.view_pager);
		// The viewer opens at the tapped picture, position 1 of 2.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void shareOutStartsChooserWithSavedImage() throws Exception {
		// Mounts external storage so the screen can save the image there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share(signedIn("13800000001", "secret1"), jpeg(1));
		ShareCenterActivity a = launch(ShareCenterActivity.class);
		ListView lv = listOf(a);
		waitFor(() -> lv.getChildCount() == 1);

		lv.getChildAt(0).findViewById(R.id.btn_share).performClick();
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(saved.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		BufferedImage img = ImageIO.read(saved);
		// An 8-pixel width shows the saved file is the shared 8x8 JPEG.
		assertEquals(8, img.getWidth());
	}

	// ------------------------------------------------------------------ helpers

	/** The phone's media store as the gallery and the camera use it: each item a file (_data); scan_file adds one. */
	public static class Media extends ContentProvider {
		/**
		 * An item's id is its 1-based position here: the first path added gets id 1.
		 */
		private final ArrayList<String> mFiles = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			mFiles.add(values.getAsString(MediaStore.MediaColumns.DATA));
			// The given URI is ignored; every item gets an id under the external images URI.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mFiles.size());
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) { // MediaStore.scanFile(file)
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DATA, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(null, v));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			// Maps an id back to its path; an id never inserted throws IndexOutOfBoundsException.
			c.addRow(new Object[] {mFiles.get((int) ContentUris.parseId(uri) - 1)});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every item is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ListView listOf(Activity a) {
		return (ListView) a.findViewById(R.id.lv_shared);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the share menu, taps the item and returns the activity it starts for a result. */
	private static Intent menu(Activity a, int item) {
		// The tap opens the popup; the application's shadow then gives the latest popup window.
		a.findViewById(R.id.tv_share_now).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
		// Takes the recorded request, so each call sees the intent its own tap started.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** An 8x8 JPEG of one colour. */
	private static byte[] jpeg(int colour) throws Exception {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// Sets only pixel (0, 0): colour 1 gives 0x404040 and 2 gives 0x808080, so each call
		// yields different bytes.
		img.setRGB(0, 0, colour * 0x404040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A share made earlier: its photo uploaded, then 4166; returns its id. */
	private int share(String auth, byte[] photo) throws Exception {
		// Names the file by the current count, e.g. "earlier/0.jpg" then "earlier/1.jpg", so
		// shares never overwrite each other.
		String key = "earlier/" + shares().length() + ".jpg";
		backend.file(key).getParentFile().mkdirs();
		Files.write(backend.file(key).toPath(), photo);
		post(auth, 4166, new JSONObject().put("type", "image").put("picList", new JSONArray().put(key)));
		JSONArray all = shares();
		// Takes the id of the last entry, the share just added.
		return all.getJSONObject(all.length() - 1).getInt("id");
	}

	/** The bytes that the picture URL of the i-th share serves. */
	private byte[] served(int i) throws Exception {
		// Fetches the picture URL the backend stored; try-with-resources closes the stream.
		try (InputStream in = new URL(shares().getJSONObject(i).getJSONArray("picList").getString(0)).openStream()) {
			return in.readAllBytes();
		}
	}

	private JSONArray shares() {
		try {
			return backend.state().getJSONArray("shares");
		} catch (JSONException e) {
			// Wraps the checked JSONException, so callers need not catch it.
			throw new RuntimeException(e);
		}
	}
}
