/*
 * Registered as toggleCamera, it only prints a message and returns null, so the camera is left
 * unchanged.
 */
package com.adobe.ane.h264videopublish.extension.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ToggleCameraFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("Hello, I am in ToggleCameraFunction");
		return null;
	}

}
