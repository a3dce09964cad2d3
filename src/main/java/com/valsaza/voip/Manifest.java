/*
 * Holds a push-message permission name as a string constant.
 */
package com.valsaza.voip;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.gallazo.bbt.permission.JPUSH_MESSAGE";
    }

}
