/*
 * Plain holder for one study record: app title, an int stage, start time, duration and content.
 */
package com.gallazo.bbt.data;

public class StudyInfo {
    public String appTitle = "";
    public int studyStage = 0;
    /**
     * Start and duration are strings, so callers format and parse them.
     */
    public String startTime = "";
    public String durationTime = "";
    public String content = "";

    public StudyInfo(String appTitle, int studyStage, String startTime, String durationTime, String content) {
        this.appTitle = appTitle;
        this.studyStage = studyStage;
        this.startTime = startTime;
        this.durationTime = durationTime;
        this.content = content;
    }
}
