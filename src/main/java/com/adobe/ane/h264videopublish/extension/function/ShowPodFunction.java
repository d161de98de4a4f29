/*
 * Shows the camera pod, first moving it to the four int arguments when they are given. The static
 * started flag makes the container take its context, initialize and add its view only on the first
 * call after a teardown; stopPublishing and hidePod(false) reset the flag.
 */
package com.adobe.ane.h264videopublish.extension.function;

import android.view.View;

import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowPodFunction implements FREFunction {

	public static boolean started = false;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		System.out.println("Hello, I am in ShowPodFunction");
		try{
			CameraContainer container = CameraContainer.getInstance(context.getActivity());
			if(args != null){
				System.out.println("Hello value of x:"+args[0].getAsInt() + args[1].getAsInt() + args[2].getAsInt() + args[3].getAsInt());
				container.setPosition(args[0].getAsInt(), args[1].getAsInt(), args[2].getAsInt(), args[3].getAsInt() );
			}
			if(!started) {
				container.setFreContext(context);
				container.initialize();
				try{
					// A failure to add the view is only printed, and started is still set, so
					// later calls don't retry.
					container.addView();
				}catch (Exception e){
					e.printStackTrace();
				}
				started = true;
			}
			container.setVisibility(View.VISIBLE);
			System.out.println("activity probably found...");
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("activity probably found...");
		}
		return null;
	}


}
