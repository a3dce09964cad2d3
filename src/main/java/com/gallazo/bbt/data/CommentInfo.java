/*
 * Carries one comment attached to a message by msgId, with author name, text, head and an int
 * timestamp.
 */
package com.gallazo.bbt.data;

/**
 * <strong>评论</strong><br>
 */
public class CommentInfo {
    public int id = -1;
    public int msgId = -1;
    public String name = "";
    public String intro = "";
    public String head = "";
    /**
     * Held as an int, so only values up to Integer.MAX_VALUE fit, unlike the long createTime in
     * MsgInfo.
     */
    public int datetime = 0;

    public CommentInfo(int id, int msgId, String name, String intro, String head, int datetime) {
        this.id = id;
        this.msgId = msgId;
        this.name = name;
        this.intro = intro;
        this.head = head;
        this.datetime = datetime;
    }
}
