/*
 * Serializable holder for an event reminder with the same five fields as DeviceCustoms, except
 * that state is an int.
 */
package com.gallazo.bbt.data;

import java.io.Serializable;

/**
 * <strong>事件提醒 </strong><br>
 */
public class EventReminder implements Serializable{
    public int state = 0;               // 状态
    public String title = "";           // 标题
    public int musicId = 0;             // 音乐ID
    public String content = "";         // 内容
    /**
     * Time is a String, so any numeric meaning has to be parsed by the code that reads it.
     */
    public String time = "";            // 大于当前时间的毫秒数

    /**
     * Repeats the field initializer values; a new default must be changed in both places.
     */
    public EventReminder() {
        state = 0;
        title = "";
        musicId = 0;
        content = "";
        time = "";
    }
    public EventReminder(int state, String title, int musicId, String content, String time) {
        this.state = state;
        this.title = title;
        this.musicId = musicId;
        this.content = content;
        this.time = time;
    }
}
