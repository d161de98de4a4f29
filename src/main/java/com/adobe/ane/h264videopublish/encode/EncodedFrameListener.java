/*
 * Callbacks through which an encoder hands over encoded H.264 units and parameter sets.
 */
package com.adobe.ane.h264videopublish.encode;

public interface EncodedFrameListener {
	public void frameReceived(byte[] NALUnit, long ptsUsec, int len);

	public void avcParametersSetsEstablished(byte[] sps, byte[] pps);
}
