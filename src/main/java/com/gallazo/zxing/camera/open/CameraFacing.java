package com.gallazo.zxing.camera.open;

/**
 * Represents the direction which the camera faces relative to
 * the screen.
 */
public enum CameraFacing {

  /**
   * Camera faces away from the screen.
   */
  BACK,

  /**
   * Camera faces the same way as the screen.
   */
  FRONT
}
