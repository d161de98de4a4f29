/*
 * Passes camera preview frames to a VideoEncoder while publishing is on, and hands each buffer
 * back to the camera for reuse. setPublishData(true) blocks the calling thread until the
 * RTMPConnection singleton reports a connection. setPublishData(false) releases the encoder.
 */
package com.adobe.ane.h264videopublish.callback;

import android.hardware.Camera;
import android.util.Log;

import com.adobe.ane.h264videopublish.encode.VideoEncoder;
import com.adobe.ane.h264videopublish.rtmp.RTMPConnection;

public class CameraPreviewCallback implements Camera.PreviewCallback {
    private static final String TAG = "CameraPreviewCallback";

    private boolean paused = false;
    long now = System.nanoTime()/1000;
    long oldnow = now;
    long frameCount=0;
    Camera camera;

    private boolean publishData;
    VideoEncoder encoder;
	  public CameraPreviewCallback(VideoEncoder encoder, Camera camera) {
            System.out.println("Hello, I m in CameraPreviewCallback");
            this.camera=camera;
            this.encoder = encoder;
            this.publishData=false;
    }
		
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
		if (publishData) {
			Log.d(TAG, "onPreviewFrame invoked - encoding frame: " + data.toString());

			// While paused, frames skip encoding, but their buffers are still returned below.
			if (!paused) {
				encoder.encode(data);
			}

			// Buffers are only returned while publishing, so frames that arrive while publishData
			// is false are not given back to the camera.
			camera.addCallbackBuffer(data);
		}
    }

    public boolean isPublishData() {
		return publishData;
	}

	public void setPublishData(boolean publishData) {
            if(publishData) {
                // busy-wait until the RTMP connection is up
                while(!RTMPConnection.getInstance().isConnected()) {
                    System.out.println("Hello, Waiting for net connection");
                }

            }
		this.publishData = publishData;

		if (!publishData) {
			encoder.releaseEncoder();
		}
	}

	public void togglePauseCamera() {
		this.paused = !this.paused;
	}
	
}
