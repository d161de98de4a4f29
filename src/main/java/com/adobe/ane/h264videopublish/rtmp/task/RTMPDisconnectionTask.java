/*
 * Closes the shared RTMPConnection instance on a background thread, the same instance the
 * connection task uses.
 */
package com.adobe.ane.h264videopublish.rtmp.task;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.ane.h264videopublish.rtmp.RTMPConnection;

public class RTMPDisconnectionTask extends AsyncTask<Void, Void, Boolean> {
	
	private static final String TAG = "RTMPDisconnectionTask";
	
	RTMPConnection rtmpConnection = RTMPConnection.getInstance();

	@Override
	protected Boolean doInBackground(Void... params) {

		// Close RTMP connection
		Log.d(TAG, "Closing RTMP connection");
		rtmpConnection.disconnect();
		
		// Reports true whatever disconnect did, because the connection state is not read back here
		// as the connection task does.
		return true;
	}

}
