/*
 * Serializable account record holding identity, login, profile and device fields, with -1 marking
 * an unset uid and devType.
 */
package com.gallazo.bbt.data;

import java.io.Serializable;

/**
 * <strong>用户信息</strong><br>
 */
public class UserInfo implements Serializable{
    public int uid = -1;		   // 用户编号
    public String userName = "";   // 帐号
    public String nickName = "";   // 用户昵称
    public String password = "";   // 密码
    public int sex = 0;            // 性别
    public String email = "";      // 邮箱
    public String birthday = "";   //生日
    public int devType = -1;       //设备型号
    public String head = "";	   // 头像 用户编号*1000 + 头像编号
    public String imei = "";	   // 设备唯一识别码 MD5加密,UUID
    public String pushId = "";
    /**
     * Resets every field to the same default its initializer gives.
     */
    public UserInfo() {
        uid = -1;
        userName = "";
        password = "";
        sex = 0;
        head = "";
        imei = "";
        nickName = "";
        email = "";
        birthday = "";
        devType = -1;
        pushId = "";
    }

    /**
     * The parameter order differs from the field order: password comes before sex, head and imei
     * before nickName, and birthday before email. Callers must pass arguments in this parameter
     * order, or two same-typed strings can silently swap.
     */
    public UserInfo(int uid, String userName, String password, int sex, String head,
                    String imei, String nickName, String birthday, String email, int devType,String pushId) {
        this.uid = uid;
        this.userName = userName;
        this.password = password;
        this.sex = sex;
        this.head = head;
        this.imei = imei;
        this.nickName = nickName;
        this.email = email;
        this.birthday = birthday;
        this.devType = devType;
        this.pushId = pushId;
    }
}
