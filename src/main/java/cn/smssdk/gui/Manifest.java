/*
 * Declares the custom JPUSH_MESSAGE permission name as a compile-time string constant.
 */
package cn.smssdk.gui;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.gallazo.bbt.permission.JPUSH_MESSAGE" ;
  }
}
