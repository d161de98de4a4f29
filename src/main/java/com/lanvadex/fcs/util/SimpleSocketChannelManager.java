/*
 * Lazily creates a shared factory instance whose channels are SimpleSocketChannel objects built
 * from a transport and address.
 */
package com.lanvadex.fcs.util;

import java.net.InetSocketAddress;

public class SimpleSocketChannelManager implements SocketChannelManager {
	
	private static SimpleSocketChannelManager sscm = null;
	
	/**
	 * Synchronization keeps concurrent first calls from creating two shared instances.
	 */
	public static synchronized SimpleSocketChannelManager getInstance() {
		if (sscm == null) {
			sscm = new SimpleSocketChannelManager();
		}
		return sscm;
	}

	public BaseSocketChannel createChannel(Transport t, InetSocketAddress address)
	throws Exception {
		return new SimpleSocketChannel(t, address);
	}
}
