/*
 * A surface view that shows a camera preview while its surface exists. It opens the camera and
 * starts the preview in surfaceCreated, and releases the camera in surfaceDestroyed. The camera
 * field is public and is set to null after every release here.
 */
package com.gallazo.bbt.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 视频呼叫等待时显示本机摄像头（有前置用前置，否则第一个）的预览。
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "VideoSurfaceView";

	public Camera camera = null;

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		int n = Camera.getNumberOfCameras();
		// On a device with no cameras, camera stays null and the view shows nothing.
		if (n == 0) return;
		// Falls back to index 0 when no camera faces front.
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < n; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				id = i;
				break;
			}
		}
		try {
			camera = Camera.open(id);
			// Rotates the displayed preview by 90 degrees.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "surfaceCreated, preview failed", e);
			camera.release();
			// Setting the field to null after release keeps surfaceDestroyed from releasing the
			// camera again.
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release() 也停止预览；VideoWaitFragment.onStop 可能已先释放过，重复释放无害
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
}
