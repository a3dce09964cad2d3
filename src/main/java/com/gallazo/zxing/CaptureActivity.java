/*
 * Scans QR codes with the camera. The camera is opened in onResume and released in onPause. The
 * surface callbacks keep mHolder up to date and attach the preview whenever both a camera and a
 * surface exist. Each preview frame goes to zxing's QRCodeReader. The first successful decode
 * stops the frame callback and returns the text in the result extra with RESULT_OK.
 */
package com.gallazo.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gallazo.bbt.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫：打开后置摄像头预览，逐帧用 zxing 识别二维码，读到后以 "result" 返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	private Camera mCamera = null;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed.
	 */
	private SurfaceHolder mHolder = null;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open with no argument opens the first back-facing camera and returns null when
		// there is none.
		mCamera = Camera.open();
		if (mCamera == null) {
			Log.e(TAG, "onResume, no camera");
			finish();
			return;
		}
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(this);
		// Does nothing while the surface does not yet exist. surfaceCreated makes the same call
		// once the surface is there.
		setPreviewDisplay();
		// 预览在有了 Surface 之后才真正开始
		mCamera.startPreview();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The frame callback is cleared before release, so no frame is delivered for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void setPreviewDisplay() {
		// Both onResume and surfaceCreated call this, and it acts only when both the camera and
		// the surface exist. That way it works whichever one comes first.
		if (mCamera != null && mHolder != null) {
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				Log.e(TAG, "setPreviewDisplay", e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		setPreviewDisplay();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// NV21 帧的前 w*h 字节即亮度平面
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the whole frame as the crop area and does not mirror it.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Frame delivery is stopped before finish, so only one result is sent back.
			camera.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 本帧没有可识别的二维码，等下一帧
		}
	}
}
