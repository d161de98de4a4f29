package com.lanvadex.fcs.common;

/**
 * Sink for raw messages: onMessage returns true when it handled the message; messages nothing
 * handled go to onUnhandledMessage.
 */
public interface OnMessageHandler
{
	boolean onMessage(Message message);

	void onUnhandledMessage(Message message);
}
