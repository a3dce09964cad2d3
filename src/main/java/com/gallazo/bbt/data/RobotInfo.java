/*
 * Serializable record of one robot device: its numeric apsn, display name, head, imei, device type
 * and an int online flag.
 */
package com.gallazo.bbt.data;

import java.io.Serializable;

/**
 * <strong>机器人信息</strong><br>
 */
public class RobotInfo implements Serializable{
    public int apsn = 0;		// Amap系列号
    public String name = "";
    public String head = "";	// 头像
    public String imei = "";	// 设备唯一识别码 MD5加密,UUID
    public String devType = "";	// 设备类型
    /**
     * An int flag rather than a boolean, with 0 as the default.
     */
    public int isOnline = 0;	// 是否在线
    public RobotInfo(int apsn, String name, String head, String imei, String devType, int isOnline) {
        this.apsn = apsn;
        this.name = name;
        this.head = head;
        this.imei = imei;
        this.devType = devType;
        this.isOnline = isOnline;
    }
}
