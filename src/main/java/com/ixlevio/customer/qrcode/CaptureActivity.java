/*
 * Scans a QR code from the back camera's preview frames and returns its text as RESULT_OK with the
 * extra scan_result. The camera opens only when the preview surface exists and camera permission
 * is held, so either surfaceCreated or the permission result can open it, and surfaceDestroyed
 * closes it. Frames are requested one at a time: each failed decode asks for the next frame, and a
 * success ends the screen. No back camera, a refused permission or a camera error ends the screen
 * with no result.
 */
package com.ixlevio.customer.qrcode;

import java.io.IOException;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixlevio.customer.R;

/**
 * 二维码扫描
 * 
 * 用相机预览帧识别二维码，识别成功后以"scan_result"返回其文本（RESULT_OK）。没有相机时直接关闭。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {
	private static final int REQUEST_CAMERA_PERMISSION = 1;

	/**
	 * Set only while the surface exists; openCamera needs it to attach the preview.
	 */
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.Size mPreviewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scan);
		findViewById(R.id.btn_return).setOnClickListener(this);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		// Below API 23 no runtime request is made, and openCamera relies on the permission already
		// being held.
		if (!hasCameraPermission() && Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks the actual permission state rather than grantResults and finishes on refusal;
		// when granted, openCamera still waits if the surface is not there yet.
		if (hasCameraPermission()) {
			openCamera();
		} else {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Drops a frame that arrives after the camera was released.
		if (mCamera == null) {
			return;
		}
		String text = decode(data, mPreviewSize.width, mPreviewSize.height);
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("scan_result", text));
			finish();
		} else {
			// A one-shot callback delivers a single frame, so the next one must be requested after
			// every failed decode.
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * 识别一帧预览图像（NV21，只用亮度部分）中的二维码，识别不出时返回null
	 */
	public static String decode(byte[] yuv, int width, int height) {
		// The first width*height bytes of an NV21 frame are the luminance plane, which is all the
		// reader uses; the crop covers the whole frame and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0,
				width, height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private boolean hasCameraPermission() {
		return checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 预览画面就绪且有权限时打开后置相机，开始取预览帧
	 */
	private void openCamera() {
		if (mHolder == null || mCamera != null || !hasCameraPermission()) {
			return;
		}
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		if (cameraId < 0) {
			finish();
			return;
		}
		try {
			mCamera = Camera.open(cameraId);
			Camera.Parameters parameters = mCamera.getParameters();
			// Continuous focus is set only where supported; otherwise the camera keeps its default
			// focus mode.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
			// Frames are decoded with this size, so it has to match what the preview delivers.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			// getRotation gives 0 to 3 quarter turns. For example, a sensor mounted at 90 on a
			// display turned 90 gives (90 - 90 + 360) % 360 = 0, and on an unturned display it
			// gives 90.
			int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
			mCamera.setDisplayOrientation((info.orientation - rotation + 360) % 360);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mCamera.setOneShotPreviewCallback(this);
		} catch (IOException | RuntimeException e) {
			// 相机不可用
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// Clears the pending callback before stopping, so no frame reaches this activity after
			// release. Setting mCamera to null lets openCamera open the camera again.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
