/*
 * Handles the client side of an RTMP connection. connect() opens a transport for a parsed URI and
 * keeps its stream. call() queues a command on that stream with a transaction id, registering the
 * given handler for the reply. Status events such as a failed connect go out through the
 * dispatcher to registered sinks. The codec masks and object encoding must be set before
 * connect(), which passes them to the transport. A static two-way registry maps alias names to
 * classes for all connections.
 */
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.RtmpTransport;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.util.ThreadPool;
import com.lanvadex.fcs.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetConnection {
	/**
	 * Kept paired with _class2NameMap by registerClass and unregisterClass; shared by every
	 * instance.
	 */
	public static Map<String, Class> _name2ClassMap = new HashMap<String, Class>();
	public static Map<Class, String> _class2NameMap = new HashMap<Class, String>();

	String _uri = null;
	String _type = null;

	int _audioProps = 0;
	int _videoProps = 0;
	
	int _objectEncoding = 0; 

	MessageDispatcher _messageDispatcher = new MessageDispatcher();

	RtmpTransport _rtmpTransport = null;
	RtmpTransport.Stream _rtmpStream = null;

	/**
	 * Static and created lazily by the first constructor, so all instances share one logger.
	 */
	private static Logger _log;

	public NetConnection() {
		if (_log == null) {
			_log = LoggerFactory.getLogger(NetConnection.class);
		}
	}

	public NetConnection(String type) {
		_type = type;
		
		if (_log == null) {
			_log = LoggerFactory.getLogger(NetConnection.class);
		}
	}

	/**
	 * Bit flags for _audioProps; SUPPORT_SND_ALL (0x01ff) is the OR of the other nine flags.
	 */
	public interface SupportSoundProps {
		public final int SUPPORT_SND_NONE = 0x0001;
		public final int SUPPORT_SND_UNUSED = 0x0010;
		public final int SUPPORT_SND_ADPCM = 0x0002;
		public final int SUPPORT_SND_INTEL = 0x0008;
		public final int SUPPORT_SND_NELLY8 = 0x0020;
		public final int SUPPORT_SND_NELLY = 0x0040;
		public final int SUPPORT_SND_MP3 = 0x0004;
		public final int SUPPORT_SND_G711U = 0x0100;
		public final int SUPPORT_SND_G711A = 0x0080;
		public final int SUPPORT_SND_ALL = 0x01ff;
	}

	public void SetAudioProps(int audioProps) {
		_audioProps = audioProps;
	}

	/**
	 * Bit flags for _videoProps; SUPPORT_VID_ALL (0x007f) is the OR of the other seven flags.
	 */
	public interface SupportVideoProps {
		public final int SUPPORT_VID_UNUSED = 0x0001;
		public final int SUPPORT_VID_JPEG = 0x0002;
		public final int SUPPORT_VID_HOMEBREW = 0x0008;
		public final int SUPPORT_VID_SORENSON = 0x0004;
		public final int SUPPORT_VID_VP6 = 0x0010;
		public final int SUPPORT_VID_VP6ALPHA = 0x0020;
		public final int SUPPORT_VID_HOMEBREWV2 = 0x0040;
		public final int SUPPORT_VID_ALL = 0x007f;
	}

	public void SetVideoProps(int videoProps) {
		_videoProps = videoProps;
	}

	public void SetObjectEncoding(int objectEncoding) {
		_objectEncoding = objectEncoding;
	}

	// Map class with generic flash class name alias
	public static void registerClass(String name, Class clazz) {
		// Registering an existing name with a new class replaces the name's entry, while the old
		// class keeps its mapping to that name.
		_name2ClassMap.put(name, clazz);
		_class2NameMap.put(clazz, name);
	}

	public static Class getRegisteredClass(String name) {
		return (_name2ClassMap.get(name));
	}

	public static String getRegisteredName(Class clazz) {
		return (_class2NameMap.get(clazz));
	}

	public static void unregisterClass(String className, Class clazz) {
		// Removes the two keys independently; they need not have been registered as a pair.
		_name2ClassMap.remove(className);
		_class2NameMap.remove(clazz);
	}

	public void connect(String uri, Object[] args) {
		// Synchronized, so two connects cannot build transports at once; any open transport is
		// detached and closed before a new one is made.
		synchronized (this) {
			if (_rtmpTransport != null) {
				_log.info("RTMP Transport already open, closing.");
				_rtmpTransport.detach();
				_rtmpTransport.close();
				_rtmpTransport = null;
			}

			StringBuffer msg;
			msg = new StringBuffer("Connecting to " + uri);
			for (int i = 0; i < args.length; i++) {
				msg.append(", " + args[i]);
			}
			msg.append(" Encoding: ").append(_objectEncoding);
			_log.info(msg.toString());

			Util.URI u = Util.parseURI(uri);
			// A URI that does not parse is reported as a failed connect through the dispatcher,
			// and no exception reaches the caller.
			if (u == null) {
				StatusInfo sinfo = new StatusInfo("error", "NetConnection.Connect.Failed", null, null);
				_log.warn("rtmpt/rtmps is not supported at the moment");
				_messageDispatcher.dispatch(sinfo);
			} else {
				try {
					_rtmpTransport = new RtmpTransport(_type);
					_rtmpStream = _rtmpTransport.connect(u, _audioProps, _videoProps, _objectEncoding, args, _messageDispatcher);
				} catch(Exception ex) {
					// Any exception while opening is printed, the partly built transport is
					// detached and dropped, and the same failed status is dispatched, so callers
					// learn of the failure only through their sinks.
					ex.printStackTrace();
					if (_rtmpTransport != null)
						_rtmpTransport.detach();
					_rtmpTransport = null;
					StatusInfo sinfo = new StatusInfo("error", "NetConnection.Connect.Failed", null, null);
					 _log.error("NetConnection Connect Failed: "+ ex.getMessage());
					_messageDispatcher.dispatch(sinfo);
				}
			}
		}
	}
	
	public void connect(String uri) {
		connect(uri, new Object[0]);
	}

	public void connect(String uri, Object arg0) {
		connect(uri, new Object[] { arg0
		});
	}

	public void connect(String uri, Object arg0, Object arg1) {
		connect(uri, new Object[] {
				arg0, arg1
		});
	}

	public void connect(String uri, Object arg0, Object arg1, Object arg2) {
		connect(uri, new Object[] {
				arg0, arg1, arg2
		});
	}

	public synchronized void close() {
		// Reads the field once and clears it before closing, so later calls see no transport.
		RtmpTransport rt = _rtmpTransport;
		if (rt != null) {
			_rtmpTransport = null;
			rt.close();
		}
	}

	// msg =
	// {command name, transaction ID, relevant data type populated, optional user
	// arguments}
	public void call(String method, OnResultHandler orh, Object[] args) {
		TCCommand cmd;
		cmd = new TCCommand(_objectEncoding);
		cmd.setMethodName(method);
		// Ping replies are registered separately from other replies.
		if ("ping".equalsIgnoreCase(method)) {
			cmd.setTrxID(_messageDispatcher.registerPingResponseObject(orh));

		} else {
			cmd.setTrxID(_messageDispatcher.registerResponseObject(orh));
		}

		// With a null args array the command carries no user arguments.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				cmd.setUserArg(args[i]);
			}
		}

		// Copying fields to locals keeps a concurrent close() between the null check and the use
		// from causing a NullPointerException. When no stream exists, the command is not sent.
		RtmpTransport.Stream rs = _rtmpStream;
		if (rs != null) {
			rs.queueMessage(cmd.getCommandResponse());
		}

		// Queuing only buffers the command; triggerWrite asks the transport to send it.
		RtmpTransport rt = _rtmpTransport;
		if (rt != null) {
			rt.triggerWrite();
		}
	}

	public void call(String method, OnResultHandler orh) {
		call(method, orh, new Object[0]);
	}

	public void call(String method, OnResultHandler orh, Object arg0) {
		call(method, orh, new Object[] { arg0
		});
	}

	public void call(String method, OnResultHandler orh, Object arg0, Object arg1) {
		call(method, orh, new Object[] {
				arg0, arg1
		});
	}

	public void call(String method, OnResultHandler orh, Object arg0, Object arg1, Object arg2) {
		call(method, orh, new Object[] {
				arg0, arg1, arg2
		});
	}

	public void registerSink(Object sink) {
		_messageDispatcher.registerSink(sink);
	}

	public void unregisterSink(Object sink) {
		_messageDispatcher.unregisterSink(sink);
	}

	public Util.URI getURI() {
		RtmpTransport rt = _rtmpTransport;
		return ((rt != null) ? rt.getURI() : null);
	}

	public boolean isConnected() {
		RtmpTransport rt = _rtmpTransport;
		// False when no transport is open.
		return ((rt != null) ? rt.isConnected() : false);
	}

	public ThreadPool.Stats getStats(String statName) {
		return (_rtmpTransport.getStats(statName));
	}

	public String getVersion() {
		return RtmpTransport.FLASH_VERSION;
	}
}
