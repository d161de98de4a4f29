/*
 * Runs an RTMP connect off the UI thread through the shared RTMPConnection instance, then returns
 * whether that instance reports itself connected.
 */
package com.adobe.ane.h264videopublish.rtmp.task;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.ane.h264videopublish.rtmp.RTMPConnection;

public class RTMPConnectionTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "RTMPConnectionTask";
	
	RTMPConnection rtmpConnection = RTMPConnection.getInstance();

	@Override
	protected Boolean doInBackground(String... params) {
		
		Log.d(TAG, "Executing RTMP connection task for URL: " + params[0]);

		// params must hold at least three strings, handed to connect in order, with the first
		// being the URL; fewer makes the array access throw on the worker thread.
		rtmpConnection.connect(params[0], params[1], params[2]);
		
		// Whether connect left the connection up.
		return rtmpConnection.isConnected();
	}

}
