/*
 * Keeps one process-wide SyncNetConnection with its RTMPHandler sink, created on the first
 * getInstance call, so every publisher shares the same connection. Callers connect with a URL and
 * credentials, then call initStream to register the sink and request H.264 video before building a
 * NetStream from getNetConnection. isConnected reports the connection state that publishers poll,
 * and disconnect closes it.
 */
package com.adobe.ane.h264videopublish.rtmp;

import android.util.Log;

import com.adobe.ane.h264videopublish.rtmp.handler.RTMPHandler;
import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.SyncNetConnection;

/**
 * Singleton class to manage the Real-Time Messaging Protocol (RTMP) Connection for the ActionScript
 * H.264 Video Publish Extension.
 */
public class RTMPConnection {

    private static final String TAG = "RTMPConnection";

    private static RTMPConnection instance;

    private SyncNetConnection netConnection = new SyncNetConnection();

    private RTMPHandler rtmpHandler = new RTMPHandler();

    private RTMPConnection() {
    }

    public static RTMPConnection getInstance() {
	if (instance == null) {
 	    instance = new RTMPConnection();
	}
	return instance;
    }

    public void connect(String pRtmpUrl, String pUserName, String pPassword) {
	if (netConnection != null) {
	    try {
		// A RemoteException is logged and not rethrown, so callers learn whether the connect
		// worked only through isConnected.
		netConnection.connectWait(pRtmpUrl, pUserName, pPassword);
	    } catch (SyncNetConnection.RemoteException r) {
		Log.e(TAG, "Error connecting to AMS.", r);
	    }
	    Log.d(TAG, "Connecting to RTMP URL: " + pRtmpUrl);

	}
    }

    public void disconnect() {
	netConnection.close();
    }

    public void initStream() {
	Log.d(TAG, "Commencing stream initialization.");
	// This must run before a NetStream is built on this connection, which is the order
	// startPublishing uses.
	netConnection.registerSink(rtmpHandler);
	netConnection.SetVideoProps(RTMPConstants.SUPPORT_VID_H264);
    }

    public boolean isConnected() {
	return netConnection.isConnected();
    }

    
    
    public NetConnection getNetConnection() {
        return netConnection;
    }
}
