/*
 * Wraps one RTMP stream on a connected NetConnection. It forwards publish, play, seek, pause and
 * send calls to the transport stream, and routes the stream's incoming messages through its own
 * dispatcher to registered sinks. Each call reads the stream field once and checks it for null. So
 * after close(), calls with a result return false or 0.0, and void calls do nothing.
 */
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.RtmpTransport;
import com.lanvadex.fcs.shared.TCMessage;

import java.util.HashSet;
import java.util.Set;

public class NetStream {
	final static Set<String> _reserved;

	static {
		_reserved = new HashSet<String>();
		_reserved.add("publish");
		_reserved.add("play");
		_reserved.add("receiveAudio");
		_reserved.add("receiveVideo");
		_reserved.add("pause");
		_reserved.add("seek");
		_reserved.add("close");
		_reserved.add("attachAudio");
		_reserved.add("attachVideo");
		_reserved.add("send");
		_reserved.add("call");
		_reserved.add("onStatus");
		_reserved.add("setBufferTime");
	}

	NetConnection _nc = null;
	MessageDispatcher _md = new MessageDispatcher();
	RtmpTransport.Stream _stream = null;

	double _bufsize = 0.1;
	double _buflen = 0.0;
	double _time = 0.0;

	public NetStream(NetConnection nc) {
		_nc = nc;
		// The connection must already be connected, because its transport is read directly without
		// a null check.
		_stream = nc._rtmpTransport.createStream(_md);
	}

	public void close() {
		RtmpTransport.Stream s = _stream;
		if (s != null) {
			// Cleared before closing, so concurrent calls see the stream as gone.
			_stream = null;
			s.close();
		}
	}
	
	public boolean publish(String stream, String how) {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? false : s.publish(stream, how);
	}

	public boolean send(String methodName, Object[] args) {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? false : s.send(methodName, args);
	}

	public boolean sendMessage(double time, int type, byte[] data) {
		RtmpTransport.Stream s = _stream;
		// Time is given in seconds and sent in whole milliseconds, and the cast truncates: 2.5
		// becomes 2500, 0.0019 becomes 1.
		return (s == null) ? false : s.sendMessage(new TCMessage(type, (long) (time*1000), data));
	}

	public boolean play(String stream, double start, double len, boolean flush, boolean reset) {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? false : s.play(stream, start, len, flush, reset);
	}

	public boolean play(String arg) {
		// Plays with start -2.0, length -1.0, flush true and reset false.
		return  play(arg, -2.0, -1.0, true, false);
	}

	public boolean seek(double time) {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? false : s.seek(time);
	}

	public boolean pause(boolean resume) {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? false : s.pause(resume);
	}

	public void receive(int type, boolean filter) {
		RtmpTransport.Stream s = _stream;
		if (s != null) {
			s.receive(type, filter);
		}
	}

	public void setBufferTime(double secs) {
		RtmpTransport.Stream s = _stream;
		if (s != null) {
			s.setBufferTime(secs);
		}
	}

	public double getBufferTime() {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? 0.0 : s.getBufferTime();
	}
	
	public double getBufferLength() {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? 0.0 : s.getBufferLength();
	}
	
	public double getCurrentFPS() {
		return(0.0);
	}
	
	public double getTime() {
		RtmpTransport.Stream s = _stream;
		return (s == null) ? 0.0 : s.getTime();
	}
	
	public void registerSink(Object sink) {
		// Sinks receive messages from this stream's own dispatcher, which is separate from the
		// connection's dispatcher.
		MessageDispatcher md = _md;
		if (md != null) {
			md.registerSink(sink);
		}
	}
	
	public void unregisterSink(OnMessageHandler sink) {
		MessageDispatcher md = _md;
		if (md != null) {
			md.unregisterSink(sink);
		}
	}
}
