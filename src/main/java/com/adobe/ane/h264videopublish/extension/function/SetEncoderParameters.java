/*
 * Writes the frame rate, bit rate and I-frame interval, read from args[0], args[1] and args[2],
 * into VideoEncoder's static fields.
 */
package com.adobe.ane.h264videopublish.extension.function;

import com.adobe.ane.h264videopublish.encode.VideoEncoder;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SetEncoderParameters implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		if(args != null) {
			try{
				VideoEncoder.FRAME_RATE = args[0].getAsInt();
				VideoEncoder.IFRAME_INTERVAL = args[2].getAsInt();
				VideoEncoder.BIT_RATE = args[1].getAsInt();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

}
