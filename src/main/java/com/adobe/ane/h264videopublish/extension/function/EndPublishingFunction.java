/*
 * Stops publishing and tears down the camera pod. It clears ShowPodFunction.started so the next
 * showPod rebuilds the container, ends the publisher only while one is running, then cleans up the
 * container and releases the camera.
 */
package com.adobe.ane.h264videopublish.extension.function;

import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class EndPublishingFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("Hello, EndPublishingFunction");
		ShowPodFunction.started = false;
        // The guard skips endPublishing when the publisher is null.
        if(H264PublishExtension.context.isPublishing()){
        	CameraContainer.getInstance(H264PublishExtension.context.getActivity()).publishingStarted(false);
            H264PublishExtension.context.endPublishing();
        }
		CameraContainer.getInstance(context.getActivity()).cleanUp();
		CameraContainer.releaseCamera();
		return null;
	}

}
