/*
 * Hides the camera pod. When the first argument is false, it also tears the pod down the way
 * stopPublishing does: it releases the camera and clears ShowPodFunction.started, so a later
 * showPod rebuilds the container.
 */
package com.adobe.ane.h264videopublish.extension.function;

import android.view.View;

import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class HidePodFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("Hello, I am in HidePodFunction");
		CameraContainer.getInstance(H264PublishExtension.context.getActivity()).setVisibility(View.INVISIBLE);
		if(args != null) {
			try {
				boolean publishing = args[0].getAsBool();
				System.out.println("Hello, I am in HidePodFunction publishing:" + publishing);
				if (!publishing) {
					ShowPodFunction.started = false;
					CameraContainer.getInstance(context.getActivity()).cleanUp();
					CameraContainer.releaseCamera();
				}
			}catch (Exception e){
				System.out.println("Hello, I am in HidePodFunction exception occured:"+e.getMessage());
			}
		}
		return null;
	}

}
