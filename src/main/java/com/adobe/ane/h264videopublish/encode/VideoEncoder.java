/*
 * Wraps a MediaCodec H.264 encoder, started in the constructor, and feeds its output to an
 * AVCFramePackager. encode converts one YV12 preview frame to interleaved-chroma order, queues it,
 * then drains the ready output buffers. The first output while SPS or PPS is unset is split into
 * the two parameter sets for avcParametersSetsEstablished. Later outputs get their start code
 * overwritten with a length and go to frameReceived.
 */
package com.adobe.ane.h264videopublish.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class VideoEncoder {

	// parameters for the encoder
	private static final String TAG = "VideoEncoder";
	/**
	 * These are read only in prepareEncoder, so changes affect only encoders constructed
	 * afterwards; 512 * 64 is 32768 bits per second, and the key-frame interval is in seconds.
	 */
	public static int FRAME_RATE = 15;
	public static int IFRAME_INTERVAL = 90;
	public static int BIT_RATE = 512 * 64;
	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

	private MediaCodec codec;

	long now = System.nanoTime() / 1000;
	long oldnow = now;
	long frameCount = 0;

	private byte[] sps;
	private byte[] pps;

	private int height;
	private int width;

	private AVCFramePackager packager;

	public VideoEncoder(int width, int height) {
		Log.d(TAG, MIME_TYPE + " output " + width + "x" + height);
		prepareEncoder(width, height);
		packager = new AVCFramePackager();
	}

	private void prepareEncoder(int width, int height) {
		this.height = height;
		this.width = width;
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

		// Set some properties. Failing to specify some of these can cause the
		// MediaCodec configure() call to throw an unhelpful exception.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		try {
			codec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (Exception e) {
			// Without an encoder codec stays null: encode only logs and releaseEncoder does nothing.
			e.printStackTrace();
			return;
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
	}

	public void encode(byte[] data) {
		oldnow = now;
		now = System.nanoTime() / 1000;
		if (frameCount++ > 3)
			frameCount = 0;

		try {

			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			
			// Waits up to 0.5 s; if no input buffer frees up, the frame is dropped but output is
			// still drained.
			int inputBufIndex = codec.dequeueInputBuffer(500000);
			byte[] dataI420 = swapYV12toI420(data, width, height);
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
				inputBuffer.clear();
				inputBuffer.put(dataI420);
				
				codec.queueInputBuffer(inputBufIndex, 0, data.length, now, 0);
				System.out.println("Seems working fine");
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Only this first dequeue waits. The loop then uses a zero timeout, so draining stops
			// at the first negative index, including status codes such as format or buffer
			// changes.
			int index = codec.dequeueOutputBuffer(info, 500000);
			System.out.println("index: "+index);

			// Output the buffers as long as MediaCodec generates them
			while (index >= 0) {

					ByteBuffer outputBuffer = outputBuffers[index];

					byte[] outData = new byte[info.size];
					outputBuffer.get(outData);
					
					System.out.println("output buffer");
					if(sps == null || pps == null) {
						ByteBuffer sbuf = ByteBuffer.wrap(outData);

						int naluInt = sbuf.getInt();
						
						if (naluInt == 1) {//NalUnitHdrSize = 4
							System.out.println("parsing sps/pps");
							
						} else {
							System.out.println("something is amiss?");

						}
						// skip ahead to the start code that precedes the PPS
						while(sbuf.get() != 0x00 || sbuf.get() != 0x00 || sbuf.get() != 0x00 || sbuf.get() != 0x01) {

						}

						// This expects 00 00 00 01, SPS, 00 00 00 01, PPS. For a 22-byte buffer
						// with a 10-byte SPS, the scan ends at 18, so sps takes 18 - 8 = 10 bytes
						// from offset 4 and pps takes the last 4. With no second start code, get()
						// throws and sps stays null.
						int ppsblock = sbuf.position(); 
						sps = new byte[ppsblock - 8];
						System.arraycopy(outData, 4, sps, 0, sps.length);
						
						pps = new byte[outData.length - ppsblock];
						System.arraycopy(outData, ppsblock, pps, 0, pps.length);
						
						if(this.packager != null) {
							packager.avcParametersSetsEstablished(sps, pps);
						}
					} else {
						ByteBuffer sbuf = ByteBuffer.wrap(outData);

						// For a 304-byte buffer this writes 00 00 01 2C (300), the prefix
						// AVCFramePackager reads back; the timestamp is passed on as 0.
						final int sampleSize = info.size - 4;
						sbuf.putInt(sampleSize); // replace the start code with the NAL length

						System.out.println("parsing data packets");
						packager.frameReceived(outData, 0, outData.length);
					}
					
				codec.releaseOutputBuffer(index, false);

				index = codec.dequeueOutputBuffer(info, 0);
			}
		} catch (Throwable t) {

			// Any failure, including a null codec, is printed, and the rest of this frame's work
			// is abandoned.
			t.printStackTrace();
		}
	}

	public void releaseEncoder() {
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}

	public MediaCodec getCodec() {
		return codec;
	}
	
	/**
	 * Keeps the Y plane; the final loops write U (stored after V in YV12) to even chroma bytes and
	 * V to odd ones, the semi-planar layout configured above.
	 */
	public byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
	     byte[] i420bytes = new byte[yv12bytes.length]; 
	     int startV = width*height;
	     int startU = startV/4;
	     
	     System.arraycopy(yv12bytes, 0, i420bytes, 0, startV);
	     for (int i=0; i<startU; i++) {
	          i420bytes[startV+i*2] = yv12bytes[startV+startU+i-32-10*32];	
	          i420bytes[startV+i*2+1] = yv12bytes[startV+i-32-10*32];
	      }

	     System.arraycopy(yv12bytes, 0, i420bytes, 0, startV);	     

	      // For 4x4, Y is 16 bytes and each chroma plane is 4, so output bytes 16 to 23 become U0
	      // V0 U1 V1 U2 V2 U3 V3, with U taken from input 20 to 23 and V from input 16 to 19.
	      for (int i=0; i<startU; i++) {
	          i420bytes[startV+i*2] = yv12bytes[startV+i+startU];	      }
	      for (int i=0; i<startU; i++) {
	          i420bytes[startV+i*2+1] = yv12bytes[startV+i];
	      }
	      
	      return i420bytes;
	}
}
