/*
 * Connects an SSLProvider to the channel behind a selection key. onOutput writes outgoing bytes to
 * that channel, and processInput reads whatever is available and hands it to notify.
 */
package com.lanvadex.fcs.common;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLEngine;

public abstract class NioSSLProvider extends SSLProvider {

	private final ByteBuffer buffer;
	
	private final SelectionKey key;
	
	public NioSSLProvider(SelectionKey key, SSLEngine engine, int bufferSize, 
			  Executor ioExecutor, Executor taskExecutor) {
		super(engine, bufferSize, ioExecutor, taskExecutor);
		this.buffer = ByteBuffer.allocate(32 * 1024);
		this.key = key;
	}
		
	@Override
	public void onOutput(ByteBuffer src) {
		try {
			((WritableByteChannel)key.channel()).write(src);	
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean processInput() {
		((Buffer) buffer).clear();
		
		int nread = -1;
		
		try {
			// An IOException leaves nread at -1, so a failed read returns false, just as end of
			// stream does.
			nread = ((ReadableByteChannel)key.channel()).read(buffer);
		} catch(IOException e){
		}
		
		if (nread != -1) {
			((Buffer) buffer).flip();
			// Copies exactly nread bytes into a new buffer, because the 32 KiB buffer is cleared
			// on the next call. A read of 0 bytes still notifies with an empty buffer.
			ByteBuffer dst = ByteBuffer.allocate(nread);
			dst.put(buffer);
			((Buffer) dst).flip();
			notify(dst);
			return true;
		}
		
		return false;
	}	
}
