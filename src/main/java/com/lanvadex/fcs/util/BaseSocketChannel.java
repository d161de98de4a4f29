/*
 * Abstract Channel that wraps a SocketChannel held in _sc; subclasses supply it together with
 * read, write, close and initialization. The concrete methods forward to _sc. While _sc is null,
 * they return false or null, or do nothing, rather than throwing.
 */
package com.lanvadex.fcs.util;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public abstract class BaseSocketChannel implements Channel
{
	/**
	 * Set by subclasses; until then every forwarding method takes its null branch.
	 */
	protected SocketChannel _sc;

	public abstract int write(ByteBuffer buffer) throws IOException;

	public abstract int read(ByteBuffer buffer) throws IOException;

	public abstract void close() throws IOException;

	public abstract void initialization() throws IOException;

	public boolean isOpen()
	{
		return _sc != null ? _sc.isOpen() : false;
	}

	/**
	 * For a non-blocking channel this can return false, and finishConnect must be called later to
	 * complete the connection.
	 */
	public boolean connect(SocketAddress remote) throws IOException
	{
		return _sc != null ? _sc.connect(remote) : false;
	}

	public boolean finishConnect() throws IOException
	{
		return _sc != null ? _sc.finishConnect() : false;
	}

	public boolean isConnectionPending() throws IOException
	{
		return _sc != null ? _sc.isConnectionPending() : false;
	}

	public boolean isConnected()
	{
		return _sc != null ? _sc.isConnected() : false;
	}

	/**
	 * A null return means there is no underlying channel, so callers must check before using the
	 * key.
	 */
	public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException
	{
		return _sc != null ? _sc.register(sel, ops, att) : null;
	}

	public SelectionKey register(Selector sel, int ops) throws ClosedChannelException
	{
		return _sc != null ? _sc.register(sel, ops) : null;
	}

	public Socket socket()
	{
		return _sc != null ? _sc.socket() : null;
	}

	/**
	 * SocketChannel's own return value is dropped, and nothing happens while _sc is null.
	 */
	public void configureBlocking(boolean b) throws IOException
	{
		if(_sc != null)
		{
			_sc.configureBlocking(b);
		}
	}

	public SelectionKey keyFor(Selector sel)
	{
		return _sc != null ? _sc.keyFor(sel) : null;
	}

	public boolean isRegistered()
	{
		return _sc != null ? _sc.isRegistered() : false;
	}
}
