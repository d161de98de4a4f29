package com.lanvadex.fcs.common;

/**
 * Sink for status events of a connection, stream or shared object.
 */
public interface OnStatusHandler
{
	void onStatus(StatusInfo statusInfo);
}
