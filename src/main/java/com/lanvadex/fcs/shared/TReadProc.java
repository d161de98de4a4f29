package com.lanvadex.fcs.shared;

/**
 * Supplies bytes to a chunk input stream: copies at most length bytes into buffer at offset and
 * returns the count; pbBytesRemaining[0] says whether fewer than length were available.
 */
public interface TReadProc
{
	int doRead(Object context, byte[] buffer, int offset, int length, boolean[] pbBytesRemaining);
}
