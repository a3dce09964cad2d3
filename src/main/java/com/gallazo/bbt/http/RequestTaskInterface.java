package com.gallazo.bbt.http;

/** 数据请求回调 */
public interface RequestTaskInterface {
    /** 返回结果 */
    void postExecute(String result);
}
