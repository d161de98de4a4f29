/*
 * Abstracts building a channel from a transport and address; implementations may throw any
 * exception.
 */
package com.lanvadex.fcs.util;

import java.net.InetSocketAddress;

public interface SocketChannelManager {
	BaseSocketChannel createChannel(Transport t, InetSocketAddress address)
		throws Exception;
}
