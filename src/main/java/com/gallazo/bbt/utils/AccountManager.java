/*
 * Holds the signed-in account for the process. One shared UserInfo is loaded from ACache under
 * CACHE_KEY_USERINFO at construction, and the auth token is kept only in memory. Each
 * setAccountInfo overload edits fields of that same object and writes the whole object back to the
 * cache, so callers holding the result of getAccountInfo() see changes at once. clearAccountInfo
 * resets the fields and removes the cache entry, after which isLogin() returns false.
 */
package com.gallazo.bbt.utils;

import android.content.Context;
import android.text.TextUtils;

import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.service.SipService;

import org.afinal.simplecache.ACache;

/** 账号管理 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    private static AccountManager mAccountManager = null;
    private String mAuth = "";
    private UserInfo mUserInfo = null;

    public AccountManager(Context context) {
        // If nothing is cached yet, an empty UserInfo is used, so the setters below never work on
        // null.
        mUserInfo = (UserInfo) ACache.get(context).getAsObject(Common.CACHE_KEY_USERINFO);
        if (mUserInfo == null) {
            mUserInfo = new UserInfo();
        }
    }

    public static AccountManager instance(Context context) {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager(context);
        }
        return mAccountManager;
    }

    /**
     * Storing the token is followed by starting SipService, or by refreshing its registration if
     * it is already ready.
     */
    public void setAuth(Context context, String auth) {
        mAuth = auth;
        if(!SipService.isReady()) {
            SipService.startService(context);
        } else {
            SipService.instance().refreshRegistration();
        }
    }

    public String getAuth() {
        return mAuth;
    }

    public UserInfo getAccountInfo() {
        return mUserInfo;
    }

    public void setAccountInfo(Context context, int uid, String user_name, String password, int sex,
                               String head, String imei, String nick_name, String birthday, String email,
                               int devType, String pushId) {
        mUserInfo.uid = uid;
        mUserInfo.userName = user_name;
        mUserInfo.password = password;
        mUserInfo.sex = sex;
        mUserInfo.head = head;
        mUserInfo.imei = imei;
        mUserInfo.nickName = nick_name;
        mUserInfo.birthday = birthday;
        mUserInfo.email = email;
        mUserInfo.devType = devType;
        mUserInfo.pushId = pushId;

        ACache.get(context).put(Common.CACHE_KEY_USERINFO, mUserInfo);
    }

    public void setAccountInfo(Context context, String password) {
        mUserInfo.password = password;

        ACache.get(context).put(Common.CACHE_KEY_USERINFO, mUserInfo);
    }

    public void setAccountInfo(Context context, int sex, String head, String nick_name, String birthday, String email) {
        mUserInfo.sex = sex;
        mUserInfo.head = head;
        mUserInfo.nickName = nick_name;
        mUserInfo.birthday = birthday;
        mUserInfo.email = email;

        ACache.get(context).put(Common.CACHE_KEY_USERINFO, mUserInfo);
    }

    public void clearAccountInfo(Context context) {
        // uid and devType go to -1, sex goes to 0 and the text fields become empty strings; the
        // emptied name and password make isLogin() false.
        mUserInfo.uid = -1;
        mUserInfo.userName = "";
        mUserInfo.password = "";
        mUserInfo.sex = 0;
        mUserInfo.head = "";
        mUserInfo.imei = "";
        mUserInfo.nickName = "";
        mUserInfo.birthday = "";
        mUserInfo.email = "";
        mUserInfo.devType = -1;
        mUserInfo.pushId = "";

        ACache.get(context).remove(Common.CACHE_KEY_USERINFO);
    }

    public boolean isLogin() {
        // Both a user name and a password are required; either one null or empty means logged out.
        return !TextUtils.isEmpty(mUserInfo.userName) && !TextUtils.isEmpty(mUserInfo.password);
    }
}
