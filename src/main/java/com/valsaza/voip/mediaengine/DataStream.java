package com.valsaza.voip.mediaengine;

/**
 * A call's data channel. It offers no calls.
 */
public interface DataStream {
}
