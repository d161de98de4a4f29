package com.adobe.ane.h264videopublish.rtmp;

/**
 * Represents common RTMP Constant values for the ActionScript H.264 Video Publish extension.
 */
public class RTMPConstants {
    /**
     * Flag passed to SetVideoProps to advertise H.264 video support.
     */
    public static final int SUPPORT_VID_H264 = 0x80;

    /**
     * Stream type given to NetStream.publish.
     */
    public static final String STREAM_TYPE = "live";
}
