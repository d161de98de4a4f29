/*
 * Registered as togglePause, it forwards to togglePauseCamera on the container for the current
 * context's activity; it ignores its arguments and returns null.
 */
package com.adobe.ane.h264videopublish.extension.function;

import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PauseCameraFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("Hello, I am in PauseCameraFunction");
		CameraContainer.getInstance(H264PublishExtension.context.getActivity()).togglePauseCamera();
		return null;
	}
}
