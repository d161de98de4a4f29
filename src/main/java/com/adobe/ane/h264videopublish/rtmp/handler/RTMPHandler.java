/*
 * Serves as a logging handler for an RTMP connection: it writes status events to the debug log and
 * prints unhandled incoming messages by type. For every remote method call it prints the method
 * name and each argument with its class, then throws NoSuchMethodException.
 */
package com.adobe.ane.h264videopublish.rtmp.handler;

import android.util.Log;

import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;

public class RTMPHandler implements OnStatusHandler, OnRemoteCallHandler, OnMessageHandler {
	private static final String TAG = "RTMPHandler";

	public Object onResolve(String method, Object[] args) throws NoSuchMethodException {
		System.out.println("onResolve: "+ method);
		for (int i=0;i<args.length;i++) {
			System.out.println(args[i] +" ("+ (args[i] == null ? null : args[i].getClass()) + ")");
		}
		throw(new NoSuchMethodException());
	}
	
	public boolean onMessage(Message m) {
		// Returns false for every message.
		return(false);
	}
	
	/**
	 * Prints command, video, audio and data messages. Other types are ignored.
	 */
	public void onUnhandledMessage(Message m) {
		switch(m.getType()) {
		// command message (AMF0)
		case Message.TYPE_COMMAND:
			System.out.println("Command Message: time - "+ m.getTime() +", "+ m.getData().length +" bytes.");
			TCCommand cmd;
			// Parses the command from offset 0 of the message; only the first user argument is
			// printed.
			cmd = new TCCommand((TCMessage)m, 0);
			System.out.println("\tmethod = "+ cmd.getMethodName());
			System.out.println("\ttrxid = "+ cmd.getTrxID());
			System.out.println("\tcmdData = "+ cmd.getCmdData());
			System.out.println("\tnumArgs = "+ cmd.getNumArgs());
			System.out.println("\targ0 = "+ cmd.getArg(0));
			break;
			
		// video data
		case Message.TYPE_VIDEO:
			System.out.println("Video Message: time - "+ m.getTime() +", "+ m.getData().length +" bytes.");
			break;
			
		// audio data
		case Message.TYPE_AUDIO:
			System.out.println("Audio Message: time - "+ m.getTime() +", "+ m.getData().length +" bytes.");
			break;
			
		// data message (AMF0)
		case Message.TYPE_DATA:
			System.out.println("Data Message: time - "+ m.getTime() +", "+ m.getData().length +" bytes.");
			TCJavaSerializer ser;
			ser = new TCJavaSerializer(m.getData(), m.getData().length, 0);
			// Reads values one at a time until the serializer returns its end marker, printing
			// each on its own line.
			for (;;) {
				Object arg = ser.GetVar(false);
				if (arg == TCJavaSerializer.END_MARKER)
					break;
				System.out.println("\t" + arg);
			}
			break;
		}
	}

	@Override
	public void onStatus(StatusInfo info) {
		// Logged at debug level under the RTMPHandler tag.
		Log.d(TAG,"onStatus: "+info);	
	}
}
