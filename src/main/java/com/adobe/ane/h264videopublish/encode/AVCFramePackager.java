/*
 * Turns length-prefixed H.264 NAL units from VideoEncoder into FLV video tag bodies and queues
 * them on RTMPStreamPublisher. Each body starts with a 5-byte header: a frame-type/codec byte, the
 * AVC packet type and a zero 3-byte composition time. avcParametersSetsEstablished must run before
 * frameReceived, because frameReceived reads the stored SPS and PPS lengths. SPS units are
 * swallowed. PPS and IDR units emit a decoder configuration record and then a sample, and every
 * other unit goes out as one inter sample.
 */
package com.adobe.ane.h264videopublish.encode;

import java.nio.ByteBuffer;

import com.adobe.ane.h264videopublish.rtmp.RTMPStreamPublisher;

public class AVCFramePackager implements EncodedFrameListener {
	private static final String TAG = "AVCFramePackager";

    public static final byte FLV_FRAME_KEY = 0x10;
    public static final byte FLV_FRAME_INTER = 0x20;
    public static final byte FLV_FRAME_DISP_INTER = 0x30; /*disposable iframe*/
    
    public static final byte FLV_CODECID_H264 = 0x07;
    
    //nalu bit mask for bits 0, 1, 2, 3, and 4
    public static final byte NALU_TYPE_MASK = 0x1f;

    public static final int AVC_PACKET_TYPE_AVCC = 0;
    public static final int AVC_PACKET_TYPE_SAMPLE = 1;
    public static final int AVC_PACKET_TYPE_EOS = 2;

    /* frame type */
    public static final byte FRAME_TYPE_KEY = 0x10;

    /*
     * number of bytes used to store the type, useful to ignore other packets
     * like metadata.
     */
    public static final int FLAGS_SIZE = 5;

    /* composition time len */
    public static final int AVC_PACKET_COMP_TIME_LEN = 3;

    /* packet data len */
    public static final int AVC_PACKET_DATA_LEN = 5;
    public static final int AVC_PACKET_TYPE_IDX = 1;
    public static final int AVC_PACKET_COMP_TIME_IDX = 2;

    /* offset of frametype */
    public static final byte FLV_VIDEO_FRAMETYPE_OFFSET = 4;
	
	/**
	 * These are set by avcParametersSetsEstablished; the SPS and PPS cases in frameReceived only
	 * replace them when the stored array has length zero.
	 */
	private byte[] sps = null;
	private byte[] pps = null;
	private byte[] stapa = null;
	
	@Override
	public void frameReceived(byte[] data, long ptsUsec, int len) {
                byte[] actualPkt = null;
                int actualPktLen = 0;

                // This is the big-endian 4-byte length that VideoEncoder writes over the start
                // code, e.g. 00 00 01 2C gives 300; it is only logged.
                int dataLen = ((data[2] & 0xff) << 8) | (data[3] & 0xff) | ((data[1] & 0xff) << 16) | ((data[0] & 0xff) << 24);
                // The low five bits of the NAL header byte after the prefix give the type: 0x65
                // gives 5 (IDR slice), 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
                int type =  (data[4] & NALU_TYPE_MASK);

                System.out.println("frameReceived is called with size: "+ len);
                System.out.println("frameReceived is called with naluLength: "+ dataLen);
                System.out.println("frameReceived is called with type: "+ type);

                System.out.println("data packet ");
                for(int idx = 0; idx < 10; idx++) {
                    
                    System.out.print(data[idx] + " ");
                }

                System.out.println("");

                boolean isKeyFrame = type == 7 || type == 8 || type == 5;
                byte frameType;
				switch (type) {
                case 7: // sps
                    if(sps.length == 0) {
                    	sps = new byte[len - 4];
                        System.arraycopy(data, 4, sps, 0, len - 4);
                    }
                    return;
                case 8: // pps
                	if(pps.length == 0) {
                    	pps = new byte[len - 4];
        				System.arraycopy(data, 4, pps, 0, len - 4);
                	}
                	// 0x10 | 0x07 = 0x17 marks an AVC key frame; inter frames below get 0x20 |
                	// 0x07 = 0x27.
                	frameType = FLV_FRAME_KEY | FLV_CODECID_H264;
                	break;
                case 5: // iframe
                	frameType = FLV_FRAME_KEY | FLV_CODECID_H264;
                	break;
                default: // others
                	frameType = FLV_FRAME_INTER | FLV_CODECID_H264;
                	break;
				}
				
				byte[] header = null;
				// For key units the first packet carries only the configuration record, so its
				// size comes from the header rather than from len.
				if (isKeyFrame && sps.length > 0
						&& pps.length > 0) {
					header = configurationFromSpsAndPps();
					actualPktLen = header.length;
				} else {
					actualPktLen = len;
				}
				
				actualPkt = new byte[actualPktLen + AVC_PACKET_DATA_LEN];
				ByteBuffer bb = ByteBuffer.wrap(actualPkt);
				
				bb.put(frameType);
				
				// Packet type 0 is the AVC sequence header, used for key units; type 1 is a NAL
				// unit sample.
				bb.put(isKeyFrame ? AVC_PACKET_TYPE_AVCC : (byte) AVC_PACKET_TYPE_SAMPLE);
				
				bb.put(new byte[AVC_PACKET_COMP_TIME_LEN]); // 0 for composition time
				
				if (isKeyFrame) {
					if(sps.length > 0 && pps.length > 0) {
						bb.put(header); //first packet will be the proper config
						
		                // The configuration packet is queued first. A fresh buffer of data.length
		                // plus 5 bytes then carries the whole unit as a sample, length prefix
		                // included.
		                RTMPStreamPublisher.addDataToQueue(actualPkt);
		                actualPktLen = data.length;
		                actualPkt = new byte[actualPktLen + AVC_PACKET_DATA_LEN];
		                
		                bb = ByteBuffer.wrap(actualPkt);
		                
		                bb.put(frameType);
		
		                bb.put((byte) AVC_PACKET_TYPE_SAMPLE);
		
		                bb.put(new byte[AVC_PACKET_COMP_TIME_LEN]); // 0 for composition time
		                
		                bb.put(data);
					} else { // sps and pps not yet available
						// Key units that arrive before both parameter sets exist are dropped.
						return;
					}

				}
				else {
					// Inter samples keep the 4-byte length prefix, which is the form FLV AVC
					// samples use.
					bb.put(data, 0, len);
				}

				RTMPStreamPublisher.addDataToQueue(actualPkt);
       
	}
	
	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		System.out.println("avcParametersSetsEstablished is called");
        this.pps = pps;
        this.sps = sps;
        if(pps != null && sps != null) {
        	// The layout is type byte 0x18 (24), a 2-byte SPS length, the SPS, a 2-byte PPS
        	// length, then the PPS. A 10-byte SPS and a 4-byte PPS give 19 bytes, with the PPS
        	// length at 13 to 14 and the PPS at 15 to 18.
        	stapa = new byte[pps.length + sps.length + 1 + 4];
        	stapa[0] = 0x18;//STAP-A 24			   
			stapa[1] = (byte) (sps.length >> 8);
			stapa[2] = (byte) (sps.length & 0xff);
			
			stapa[sps.length + 3] = (byte) (pps.length >> 8);
			stapa[sps.length + 4] = (byte) (pps.length & 0xff);
			
			System.arraycopy(sps, 0, stapa, 3, sps.length);
			System.arraycopy(pps, 0, stapa, sps.length + 5, pps.length);
        }
	} 
	
	//you assume this has sps always first and pps after
	private byte[] configurationFromSpsAndPps() {
		// Seven one-byte fields and two 2-byte lengths make the 11 fixed bytes, so a 10-byte SPS
		// and a 4-byte PPS give 25 bytes. 0xFF sets lengthSizeMinusOne to 3 (4-byte NAL lengths)
		// with the reserved bits set, and 0xE1 declares one SPS.
		byte[] ret = new byte[11 + sps.length + pps.length];
		int pos = 0;
		/*u8 configurationVersion
        u8 AVCProfileIndication;
        u8 profile_compatibility;
        u8 AVCLevelIndication;
        u8 lengthSizeMinusOne*/
		ret[pos++] = 1;
		
		//profile, compatibility, level
		ret[pos++] = sps[1];
		// sps[0] is the NAL header, so sps[1] to sps[3] hold the profile, the compatibility flags
		// and the level.
		ret[pos++] = sps[2];
		ret[pos++] = sps[3];
		
		//lengthSizeMinusOne
		ret[pos++] = (byte) 0xFF;
		
		//u8 numOfSequenceParameterSets;
		ret[pos++] = (byte) 0xE1;
		
		// u16 sequenceParameterSetLength ;
		ret[pos++] = (byte) (sps.length >> 8);
		ret[pos++] = (byte) (sps.length & 0xff);
		
		//sequenceParameterSetNALUnits
		System.arraycopy(sps, 0, ret, pos, sps.length);
		
		pos += sps.length;

		/* u8 numOfPictureParameterSets;
		u16 pictureParameterSetLength;
		u8[pictureParameterSetLength] pictureParameterSetNALUnit;*/
		ret[pos++] = (byte) 0x01;
		
		//pictureParameterSetLength
		ret[pos++] = (byte) (pps.length >> 8);
		ret[pos++] = (byte) (pps.length & 0xff);
		
		//PPS
		System.arraycopy(pps, 0, ret, pos, pps.length);
		
		return ret;
	}
}
