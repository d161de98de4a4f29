package com.adobe.ane.h264videopublish.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

/**
 * All state is static, so every caller shares one open camera, its parameters and its facing.
 */
public class CameraWrapper {

	private static final String TAG = "CameraWrapper";

	private static Camera mCamera = null;
	private static Camera.Parameters mCameraParameters;
	private static int cameraFacing;
	public static boolean frontCameraAvailable = false;
	
	private static CameraWrapper instance;
	
	public static CameraWrapper getInstance(int cameraFacing, Context appCtx) {
		// The instance is kept while its camera is open; after a release the next call opens again.
		if (instance != null && mCamera != null) return instance;
		instance = new CameraWrapper(cameraFacing, appCtx);
		return instance;
	}
	
	/**
	 * Opens the camera and sets YV12 preview. If the device reports no camera or opening fails,
	 * mCamera stays null and the parameters stay unset.
	 */
	private CameraWrapper(int cameraFacing, Context appCtx) {
		if(checkCameraHardware(appCtx)) {
        	mCamera = getCameraInstance(cameraFacing);
	        
	        if(mCamera != null) {
	        	mCameraParameters = mCamera.getParameters();
	        	// VideoEncoder.swapYV12toI420 reads the preview frames in this planar layout.
	        	mCameraParameters.setPreviewFormat(ImageFormat.YV12);
	        	
	        	mCamera.setParameters(mCameraParameters);
	        } 
	        
        }
	}
	
	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context ctx) {
	    if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
	
	/** A safe way to get an instance of the Camera object. */
	private static Camera getCameraInstance(int cameraFacing) {
		
		int cameraCount = 0;
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The requested facing is recorded even if no camera with it opens, so toggleCamera flips
		// relative to the request.
		CameraWrapper.cameraFacing = cameraFacing;
		
		cameraCount = Camera.getNumberOfCameras();
		
		// With a single camera its facing is not checked; index 0 is opened whatever was asked
		// for.
		if (cameraCount == 1) {
			//only one camera available to the device, open it
			frontCameraAvailable = false;
			cam = openCamera(0);
		} else {
			frontCameraAvailable = true;

			// Opens the first camera with the requested facing; cam stays null when none matches.
			for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
				Camera.getCameraInfo( camIdx, cameraInfo );
				if ( cam == null && cameraInfo.facing == cameraFacing ) {
					cam = openCamera(camIdx);
					
				}
			}
			
		}
		
		return cam; // returns null if camera not available
	}

	/**
	 * Returns null instead of throwing when the camera is missing or in use.
	 */
	private static Camera openCamera(int idx) {
		Camera cam = null;
		try {
			cam = Camera.open(idx);
		} catch (RuntimeException e) {
			// Camera not available or in use
			Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
		}
		return cam;
	}

	/**
	 * Releases the current camera, then opens and configures the one facing the other way, which
	 * also updates cameraFacing.
	 */
	public static void toggleCamera() {
		releaseCamera();
		
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mCamera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
		} else {
			mCamera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		
		if (mCamera != null) {
			mCameraParameters = mCamera.getParameters();
			mCameraParameters.setPreviewFormat(ImageFormat.YV12);
			mCamera.setParameters(mCameraParameters);
		}
	}
	
	/**
	 * Does nothing when no camera is open, and clears the field so later calls see null.
	 */
	public static void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

	public static int getCameraFacing() {
		return cameraFacing;
	}
	
	public static Camera getCamera() {
		return mCamera;
	}

	public static Camera.Parameters getCameraParameters() {
		return mCameraParameters;
	}
}
