/*
 * Shows the live camera preview on a surface and sends each preview frame to a
 * CameraPreviewCallback that holds a VideoEncoder sized to the preview. The constructor sizes a
 * single frame buffer and registers for surface events. surfaceCreated and surfaceChanged then
 * queue that buffer, attach the callback and start the preview, so frames only start to flow once
 * the surface exists. publishingStarted passes a flag to the callback through setPublishData.
 */
package com.adobe.ane.h264videopublish.preview;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.adobe.ane.h264videopublish.callback.CameraPreviewCallback;
import com.adobe.ane.h264videopublish.camera.CameraWrapper;
import com.adobe.ane.h264videopublish.encode.VideoEncoder;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	private static final int ENC_BIT_RATE = 6 * 1000;

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private byte[] mImageCallbackBuffer;
	private CameraPreviewCallback previewCallback;
	private VideoEncoder videoEncoder;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		// The buffer holds one and a half bytes per pixel, so a 640x480 preview gives 640*480*3/2
		// = 460800 bytes.
		mImageCallbackBuffer = new byte[CameraWrapper.getCameraParameters()
				.getPreviewSize().width
				* CameraWrapper.getCameraParameters().getPreviewSize().height
				* 3 / 2];

		videoEncoder = new VideoEncoder(CameraWrapper.getCameraParameters()
				.getPreviewSize().width,
				CameraWrapper.getCameraParameters().getPreviewSize().height);
		previewCallback = new CameraPreviewCallback(videoEncoder, camera);

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are required for camera preview on older Android releases and are
		// ignored on newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.addCallbackBuffer(mImageCallbackBuffer);
			mCamera.setPreviewCallbackWithBuffer(previewCallback);

			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void publishingStarted(boolean publishing){
		previewCallback.setPublishData(publishing);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null) {
			return;
		}

		try {
			// Any error here, such as no preview running yet, is ignored so that the restart below
			// still runs.
			mCamera.stopPreview();
		} catch (Exception e) {
		}

		try {
			// setPreviewCallbackWithBuffer only delivers frames into buffers that have been
			// queued, so the buffer is queued again before the restart.
			mCamera.addCallbackBuffer(mImageCallbackBuffer);
			mCamera.setPreviewCallbackWithBuffer(previewCallback);

			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}

	}
}
