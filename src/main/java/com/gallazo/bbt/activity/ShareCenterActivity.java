/*
 * Shows the signed-in account's shared photos, lets the user add a photo from the camera or the
 * gallery, and lets them forward or delete an entry. On start it draws the list from the on-disk
 * cache, then fetches a fresh list from the server and writes the reply back to the cache. Adding
 * a photo runs as a chain: onActivityResult stores the file's path and URI in fields, an upload
 * token is requested, and upload sends the file through UploadManager while a placeholder row sits
 * at the top. The server is then told the upload key. All server calls share mRequestType, which
 * allows one pending request and tells postExecute how to read the reply.
 */
package com.gallazo.bbt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.MsgInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.CustomPopupWindow;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestTaskInterface so every RequestTask started here reports back through
 * postExecute on this activity.
 */
public class ShareCenterActivity extends BaseActivity implements RequestTaskInterface {

    private static final String TAG = "ShareCenterActivity";

    /**
     * Kinds of server request; the pending one is held in mRequestType so postExecute can pick the
     * reply format and handling.
     */
    private static final int REQUEST_TYPE_GET_SHARE_LIST = 1;
    private static final int REQUEST_TYPE_GET_UPLOAD_TOKEN = 2;
    private static final int REQUEST_TYPE_NOTIFY_UPLOAD_COMPLETE = 3;
    private static final int REQUEST_TYPE_DELETE_SHARE = 4;
    private static final int REQUEST_TYPE_SHARE = 5;

    /**
     * Request codes passed to startActivityForResult; they share onActivityResult with
     * REQUEST_CODE_BIND, so the three values must stay distinct.
     */
    private static final int REQUESTCODE_PICK = 0;        // 相册选图标记
    private static final int REQUESTCODE_TAKE = 1;        // 相机拍图标记
    /**
     * Fixed name of the camera output file in the external storage root; each capture overwrites
     * the previous one, and onActivityResult rebuilds the same path to find it.
     */
    private static final String IMAGE_FILE_NAME = "avatarImage.jpg";

    private static final int REQUEST_CODE_BIND = 1000;

    /**
     * Single-flight gate for server calls: -1 means idle, and a REQUEST_TYPE_* value means that
     * request is pending. Every request method sends only when this is not positive, and
     * postExecute resets it to -1 after any reply, so a call made while another is pending is
     * dropped.
     */
    private int mRequestType = -1;

    private Context mContext = null;
    private CustomPopupWindow mPopupWindow = null;

    private TextView mShareTv = null;
    private SwipeListView mSharedLv = null;
    private SharedListAdapter mSharedListAdapter = null;
    private Button mBindBtn = null;
    private LinearLayout mNoBindLayout = null;
    private LinearLayout mContentLayout = null;
    private ACache mCache = null;
    /**
     * Last share list received from the server or read from cache; update(false) rebuilds mData
     * from it.
     */
    private JSONArray mShareListJson = null;

    /**
     * Rows shown by the adapter, in the order the server list gives them, with an upload
     * placeholder inserted at index 0 while a photo is being sent.
     */
    private ArrayList<MsgInfo> mData = new ArrayList<MsgInfo>();

    private ImageLoader mImageLoader = null;

    /**
     * Filled by onActivityResult and read later by update(true) and upload, so both must be set
     * before requestUploadToken runs.
     */
    private Uri mUploadFileUri = null;
    private String mUploadFilePath = "";
    private UploadManager mUploadManager = null;
    /**
     * Row chosen for deletion, held across the asynchronous delete request so postExecute can
     * remove that exact object once the server confirms.
     */
    private MsgInfo mDeleteItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_center);

        mContext = this;

        mImageLoader = ImageLoader.getInstance();

        // The popup's first button starts the camera with a fixed output file, and the second
        // opens the gallery picker; both answer through onActivityResult with their request codes.
        mPopupWindow = new CustomPopupWindow(this,
                getString(R.string.capture),
                getString(R.string.take_photo),
                "",
                "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed before the switch so the popup closes whichever button was
                        // pressed.
                        mPopupWindow.dismiss();
                        switch (v.getId()) {
                            case R.id.btn_popup_1:
                                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // EXTRA_OUTPUT makes the camera write the image to
                                // IMAGE_FILE_NAME, which is why the REQUESTCODE_TAKE branch reads
                                // that file instead of the returned intent.
                                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                                IMAGE_FILE_NAME)));
                                startActivityForResult(intentFromCapture, REQUESTCODE_TAKE);
                                break;
                            case R.id.btn_popup_2:
                                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        "image/*");
                                startActivityForResult(intentFromGallery, REQUESTCODE_PICK);
                                break;
                        }
                    }
                });

        mNoBindLayout = (LinearLayout)findViewById(R.id.layout_no_bind);

        mBindBtn = (Button)findViewById(R.id.btn_bind);
        mBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BindDeviceActivity.class);
                // The bind screen answers as REQUEST_CODE_BIND; a RESULT_OK there triggers a list
                // refresh.
                startActivityForResult(intent, REQUEST_CODE_BIND);
            }
        });

        mContentLayout = (LinearLayout)findViewById(R.id.layout_content);

        mShareTv = (TextView)findViewById(R.id.tv_share_now);
        mShareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.showAtLocation((View) findViewById(R.id.layout_main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        mSharedListAdapter = new SharedListAdapter();
        mSharedLv = (SwipeListView)findViewById(R.id.lv_shared);
        mSharedLv.setAdapter(mSharedListAdapter);

        mCache = ACache.get(this);

        // The cached list is drawn before the network request so the screen has content at once;
        // with no cache, update(false) just leaves mData empty.
        mShareListJson = mCache.getAsJSONArray(Common.CACHE_KEY_SHARE_LIST);
        Log.i(TAG, "onCreate, mShareListJson=" + mShareListJson);
        update(false);

        // This first fetch shows the loading indicator; the onResume fetch that follows right
        // after is dropped by the mRequestType gate while this one is pending.
        requestGetShareList(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes on every return to this screen without a loading indicator, unless another
        // request is still pending.
        requestGetShareList(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_PICK:
                try {
                    // Reads the picked content URI and resolves it to a file path, which upload
                    // later opens as a File; any failure in this branch is only logged and nothing
                    // is uploaded.
                    mUploadFileUri = data.getData();
                    mUploadFilePath = FileUtils.getPath(this, mUploadFileUri);
                    Log.i(TAG, "onActivityResult, REQUESTCODE_PICK file path=" + mUploadFilePath);

                    requestUploadToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case REQUESTCODE_TAKE:
                // A cancelled capture leaves no new file, so nothing is uploaded.
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    // Rebuilds the same path given to the camera as EXTRA_OUTPUT.
                    mUploadFilePath = Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME;
                    mUploadFileUri = Uri.fromFile(new File(mUploadFilePath));
                    Log.i(TAG, "onActivityResult, REQUESTCODE_TAKE file path=" + mUploadFilePath);

                    requestUploadToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case REQUEST_CODE_BIND:
                if (resultCode ==RESULT_OK) {
                    requestGetShareList(false);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With isUpload true, prepends one placeholder row for mUploadFileUri, built from the current
     * account's head, nickname and user name, with id 0. Otherwise it clears mData and reparses
     * mShareListJson entry by entry. Either way the adapter is told to redraw.
     */
    private void update(boolean isUpload) {
        if (isUpload) {
            ArrayList<String> picList = new ArrayList<String>();
            picList.add(mUploadFileUri.toString());
            // The time is divided by 1000 because rows hold seconds; getView multiplies it back by
            // 1000L.
            MsgInfo shareItem = new MsgInfo(0, "", "", "", picList,
                    System.currentTimeMillis() / 1000, AccountManager.instance(this).getAccountInfo().head, AccountManager.instance(this).getAccountInfo().nickName, AccountManager.instance(this).getAccountInfo().userName, "image");
            mData.add(0, shareItem);
        } else {
            mData.clear();
            if (mShareListJson != null) {
                // A JSON error ends the loop but keeps the rows already added; for example, if the
                // third entry lacks "head", only the first two are shown.
                try {
                    for (int i = 0; i < mShareListJson.length(); i++) {
                        JSONObject item = (JSONObject) mShareListJson.get(i);
                        JSONArray picListJson = item.getJSONArray("picList");
                        ArrayList<String> picList = new ArrayList<String>();
                        for (int j = 0; j < picListJson.length(); j++) {
                            picList.add((String) picListJson.get(j));
                        }
                        MsgInfo shareItem = new MsgInfo(item.getInt("id"), item.getString("uid"), item.getString("apsn"),
                                item.getString("content"), picList, item.getLong("createtime"),
                                item.getString("head"), item.getString("nickname"), item.getString("name"), item.getString("type"));
                        mData.add(shareItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mSharedListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key ends the whole app through Common.terminateApp instead of just closing this
        // screen; returning true stops the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Log.i(TAG, "onKeyUp, KEYCODE_BACK terminateApp...");
            Common.terminateApp();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    /**
     * 发送获取分享列表的请求
     *
     * @param withLoading 是否显示加载提示
     */
    private void requestGetShareList(boolean withLoading) {
        // Asks for the list from offset 0 with a cap of 100 entries, so the screen never goes past
        // the first 100 shares.
        if (mRequestType <= 0) {
            if (withLoading) {
                showLoading(true);
            }
            mRequestType = REQUEST_TYPE_GET_SHARE_LIST;
            JSONObject json = new JSONObject();
            try {
                json.put("id", AccountManager.instance(this).getAccountInfo().uid);
                json.put("start", 0);
                json.put("num", 100);
                json.put("devtype", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String content = Common.generatePostContent(this, Common.COMMAND_GET_SHARE_LIST, json);
            RequestTask requestTask = new RequestTask(this, "https://server.example:15000/babat", "POST", content, this);
            requestTask.execute(new String[0]);
        }
    }

    /**
     * 发送删除分享的请求
     *
     * @param nid 分享ID
     */
    private void requestDeleteShare(int nid) {
        // Always shows the loading indicator, since the delete was started by a button press; the
        // row is removed only in postExecute after the server confirms.
        if (mRequestType <= 0) {
            showLoading(true);
            mRequestType = REQUEST_TYPE_DELETE_SHARE;
            JSONObject json = new JSONObject();
            try {
                json.put("id", AccountManager.instance(this).getAccountInfo().uid);
                json.put("nid", nid);
                json.put("devtype", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String content = Common.generatePostContent(this, Common.COMMAND_DELETE_SHARE, json);
            RequestTask requestTask = new RequestTask(this, "https://server.example:15000/babat",
                    "POST", content, this);
            requestTask.execute(new String[0]);
        }
    }

    /**
     * 获取七牛的上传 token
     */
    private void requestUploadToken() {
        // A busy gate here shows a failure toast, so a photo picked while another request is
        // pending is reported as failed and is not uploaded.
        if (mRequestType <= 0) {
            mRequestType = REQUEST_TYPE_GET_UPLOAD_TOKEN;
            String url = "https://server.example/babat/upload.php";
            // Posts an empty body to a separate endpoint; its reply is flat JSON, which
            // postExecute reads differently from the other replies.
            RequestTask requestTask = new RequestTask(mContext, url, "POST", "", this);
            requestTask.execute(new String[0]);
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 通知服务器上传完成
     */
    private void requestNotifyUploadComplete(String key) {
        // Called from the upload completion handler; postExecute has already reset the gate by
        // then, but if another request started meanwhile, this notification is not sent.
        if (mRequestType <= 0) {
            showLoading(true);
            mRequestType = REQUEST_TYPE_NOTIFY_UPLOAD_COMPLETE;
            JSONObject json = new JSONObject();
            JSONArray picList = new JSONArray();
            // The server gets the storage key reported by the upload, not the local file path.
            picList.put(key);
            try {
                json.put("id", AccountManager.instance(this).getAccountInfo().uid);
                json.put("type", "image");
                json.put("devtype", 1);
                json.put("picList", picList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String content = Common.generatePostContent(this, Common.COMMAND_NOTIFY_UPLOAD_COMPLETE, json);
            RequestTask requestTask = new RequestTask(this, "https://server.example:15000/babat", "POST", content, this);
            requestTask.execute(new String[0]);
        }
    }

    /**
     * Dispatches on mRequestType. Token replies carry retcode at the top level; all other replies
     * nest it under "body". An empty reply or a JSON error shows the server-exception toast.
     */
    @Override
    public void postExecute(String result) {
        dismissLoading();
        if (!TextUtils.isEmpty(result)) {
            try {
                // On success the upload starts; this method then resets the gate at its end while
                // the transfer continues in the background.
                if (mRequestType == REQUEST_TYPE_GET_UPLOAD_TOKEN) {
                    JSONObject jsonObject = new JSONObject(result);
                    int retcode = jsonObject.getInt("retcode");
                    if  (retcode == Common.RetCode.SUCCESS) {
                        String token = jsonObject.getString("token");
                        upload(token);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.request_share_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject bodyJsonObj = jsonObject.getJSONObject("body");
                    int retcode = bodyJsonObj.getInt("retcode");

                    if (mRequestType == REQUEST_TYPE_GET_SHARE_LIST) {
                        if (retcode == Common.RetCode.SUCCESS) {
                            // The fresh list replaces the cache and fully rebuilds mData, which
                            // also drops any upload placeholder row.
                            mShareListJson = bodyJsonObj.getJSONArray("newsList");
                            mCache.put(Common.CACHE_KEY_SHARE_LIST, mShareListJson);
                            update(false);
                        } else {
                            String errStr = Common.errCode2String(getApplicationContext(), retcode);
                            if (!TextUtils.isEmpty(errStr)) {
                                Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.request_get_share_failed, Toast.LENGTH_SHORT).show();
                            }
                            // NO_SHARE still shows the error text but then stores and draws the
                            // returned list, so an account with no shares ends with an emptied
                            // list and cache rather than stale cached rows.
                            if (retcode == Common.RetCode.NO_SHARE) {
                                mShareListJson = bodyJsonObj.getJSONArray("newsList");
                                mCache.put(Common.CACHE_KEY_SHARE_LIST, mShareListJson);
                                update(false);
                            }
                        }

                    } else if (mRequestType == REQUEST_TYPE_NOTIFY_UPLOAD_COMPLETE) {
                        if (retcode == Common.RetCode.SUCCESS) {
                            Toast.makeText(getApplicationContext(), R.string.request_share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            String errStr = Common.errCode2String(getApplicationContext(), retcode);
                            if (!TextUtils.isEmpty(errStr)) {
                                Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.request_share_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (mRequestType == REQUEST_TYPE_DELETE_SHARE) {
                        if (retcode == Common.RetCode.SUCCESS) {
                            Toast.makeText(getApplicationContext(),R.string.request_delete_success, Toast.LENGTH_SHORT).show();
                            // Removes the exact object stored when the remove button was pressed;
                            // closeOpenedItems folds back the swiped row before the redraw.
                            mData.remove(mDeleteItem);
                            mSharedLv.closeOpenedItems();
                            mSharedListAdapter.notifyDataSetChanged();
                        } else {
                            String errStr = Common.errCode2String(getApplicationContext(), retcode);
                            Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
        }
        // Reset here covers every branch, including parse errors and empty replies, so a finished
        // request never leaves the gate set.
        mRequestType = -1;
    }

    /**
     * update(true) inserts the placeholder before the transfer starts, and that row is captured as
     * item so the failure path removes that row rather than whatever is at index 0 later.
     */
    private void upload(String token) {
        if (mUploadManager == null) {
            mUploadManager = new UploadManager();
        }

        File file = new File(mUploadFilePath);
        update(true);
        final MsgInfo item = mData.get(0);

        // Only the progress handler is supplied; it just feeds uploadProgress for logging.
        UploadOptions uploadOptions = new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    public void progress(String key, double percent){
                        uploadProgress(percent);
                    }
                }, null);

        // The storage key comes from Common.getUploadKey for this file path, and the token from
        // the earlier token request authorizes the put.
        mUploadManager.put(file, Common.getUploadKey(this, mUploadFilePath), token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // On success the key the SDK reports is forwarded to the server through
                        // requestNotifyUploadComplete.
                        if (info.isOK()) {
                            Log.i(TAG, "upload, upload finish key=" + key);
                            requestNotifyUploadComplete(key);
                        } else {
                            // 网络错误时 SDK 在其工作线程回调
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.request_share_failed, Toast.LENGTH_SHORT).show();
                                    mData.remove(item);
                                    mSharedListAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }, uploadOptions);
    }

    private void uploadProgress(double percentage) {
        // Turns the fraction into a whole percent by truncation, e.g. 0.376 becomes 37; the value
        // is only logged.
        int percent = (int)(percentage * 100);
        Log.i(TAG, "uploadProgress, ----------" + percent + "%");
    }

    /**
     * Loads the image at uri into a Bitmap, saves it as tempshare.jpg under Common.getRecordDir(),
     * and offers the file through the system share chooser; each share overwrites the same temp
     * file.
     */
    public void sharePhoto(String uri) {
        showLoading(true);
        ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load only hides the loading indicator; nothing is shared.
                dismissLoading();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    String path = FileUtils.saveFile(ShareCenterActivity.this, Common.getRecordDir(), "tempshare.jpg", bitmap);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                    Uri u = Uri.fromFile(new File(path));
                    intent.putExtra(Intent.EXTRA_STREAM, u);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, getTitle()));
                    dismissLoading();
                } else {
                    Log.e(TAG, "setPicToView, photo is null");
                    dismissLoading();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Draws rows straight from mData, one row per entry at the same position. picOptions uses a
     * gray placeholder and headOptions the default avatar; both cache in memory and on disk and
     * apply EXIF orientation.
     */
    private class SharedListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private DisplayImageOptions picOptions;
        private DisplayImageOptions headOptions;

        public SharedListAdapter() {
            mInflater = LayoutInflater.from(mContext);
            picOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_gray)
                    .showImageForEmptyUri(R.drawable.bg_gray)
                    .showImageOnFail(R.drawable.bg_gray)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            headOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_user_head_default)
                    .showImageForEmptyUri(R.drawable.ic_user_head_default)
                    .showImageOnFail(R.drawable.ic_user_head_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here relies on row ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their views stored in a ViewHolder tag; recycled rows
            // reuse that holder and are only rebound below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.shared_item, null);

                holder = new ViewHolder();
                holder.mSharedDateTv = (TextView)convertView.findViewById(R.id.tv_shared_date);
                holder.mSharerNameTv = (TextView)convertView.findViewById(R.id.tv_sharer_name);
                holder.mSharedFromTv = (TextView)convertView.findViewById(R.id.tv_shared_from);
                holder.mSharerHeadIv = (RoundedImageView)convertView.findViewById(R.id.iv_sharer_head);
                holder.mSharedVideoIv = (RoundedImageView)convertView.findViewById(R.id.iv_shared_video);
                holder.mShareBtn = (Button)convertView.findViewById(R.id.btn_share);
                holder.mRemoveBtn = (Button)convertView.findViewById(R.id.btn_remove);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // createTime is in seconds and is scaled to milliseconds, then shown relative to now
            // at minute resolution in abbreviated form.
            holder.mSharedDateTv.setText(DateUtils.getRelativeTimeSpanString(mData.get(position).createTime * 1000L,
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            holder.mSharerNameTv.setText(mData.get(position).nickName);

            String content = mData.get(position).content;
            // Rows with no text show a fixed caption instead.
            if (TextUtils.isEmpty(content)) {
                content = "分享了一张照片";
            }
            holder.mSharedFromTv.setText(content);

            mImageLoader.displayImage(mData.get(position).head, holder.mSharerHeadIv, headOptions, animateFirstListener);

            // Only the first picture of a row is drawn; with no pictures the empty URL makes the
            // loader show picOptions' empty-URI image.
            String imgUrl = "";
            if (mData.get(position).picList.size() > 0) {
                imgUrl = mData.get(position).picList.get(0);
            }
            mImageLoader.displayImage(imgUrl, holder.mSharedVideoIv, picOptions, animateFirstListener);

            // Builds one flat list of every non-empty picture URL across all rows, plus the start
            // index of the tapped row. For example, with row A holding 2 pictures and row B
            // holding 1, tapping B gives index 2. The index is taken before that row's own URLs
            // are added, so it points at the row's first picture.
            holder.mSharedVideoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured when the row was bound, so it is checked against
                    // the current size in case mData shrank since then.
                    if(mData.size() > position) {
                        ArrayList<String> urls = new ArrayList<String>();
                        int index = 0;
                        for (MsgInfo item : mData) {
                            if (item == mData.get(position)) {
                                index = urls.size();
                            }
                            for (String url : item.picList) {
                                if (!TextUtils.isEmpty(url)) {
                                    urls.add(url);
                                }
                            }
                        }
                        Intent mIntent = new Intent(getApplicationContext(), ViewPagerActivity.class);
                        Bundle mBundle= new Bundle();
                        mBundle.putStringArrayList("urls", urls);
                        mBundle.putInt("index", index);
                        mIntent.putExtra("bundle", mBundle);
                        startActivity(mIntent);
                    }
                }
            });

            holder.mShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards only the first picture of the row, or an empty string if it has
                    // none.
                    String imgUrl = "";
                    if (mData.get(position).picList.size() > 0) {
                        imgUrl = mData.get(position).picList.get(0);
                    }
                    sharePhoto(imgUrl);
                    mSharedLv.closeOpenedItems();
                }
            });

            holder.mRemoveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the row object for postExecute before the request, because the
                    // request itself carries only the id.
                    mDeleteItem = mData.get(position);
                    requestDeleteShare(mData.get(position).id);
                }
            });

            return convertView;
        }

        /**
         * Fades each URI in only the first time it loads into a view; later loads of the same URI,
         * e.g. after scrolling back, appear without animation. One instance serves both image
         * kinds across all rows.
         */
        private class AnimateFirstDisplayListener implements ImageLoadingListener {

            /**
             * URIs already faded in, wrapped as a synchronized list; entries are added and never
             * removed.
             */
            final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }

        /**
         * Per-row view references kept in the row's tag so recycled rows skip findViewById.
         */
        public final class ViewHolder {
            private TextView mSharedDateTv = null;
            private TextView mSharerNameTv = null;
            private TextView mSharedFromTv = null;
            private RoundedImageView mSharerHeadIv = null;
            private RoundedImageView mSharedVideoIv = null;
            private Button mRemoveBtn = null;
            private Button mShareBtn = null;
        }
    }
}
