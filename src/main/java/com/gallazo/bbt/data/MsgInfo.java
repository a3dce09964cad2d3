/*
 * Plain holder for a posted message: author ids, text, an optional picture list, a long creation
 * time and display fields.
 */
package com.gallazo.bbt.data;

import java.util.ArrayList;

/**
 * <strong>信息</strong><br>
 */
public class MsgInfo {
    public int id = -1;
    public String uid = "";
    public String apsn = "";
    public String content = "";
    /**
     * Null by default; code reading a MsgInfo must handle a missing list.
     */
    public ArrayList<String> picList = null;
    public long createTime = 0;
    public String head = "";
    public String nickName = "";
    public String name = "";
    public String type = "";

    /**
     * Stores the given picList reference itself, so later changes to the caller's list show up
     * here too.
     */
    public MsgInfo(int id, String uid, String apsn, String content, ArrayList<String> picList, long createTime,
                   String head, String nickName, String name, String type) {
        this.id = id;
        this.uid = uid;
        // Here apsn is a String, while RobotInfo keeps apsn as an int.
        this.apsn = apsn;
        this.content = content;
        this.picList = picList;
        this.createTime = createTime;
        this.head = head;
        this.nickName = nickName;
        this.name = name;
        this.type = type;
    }
}
