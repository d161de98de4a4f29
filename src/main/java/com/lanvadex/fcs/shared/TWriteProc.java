package com.lanvadex.fcs.shared;

/**
 * Takes bytes from a chunk output stream and returns how many of them were accepted.
 */
public interface TWriteProc
{
	int doWrite(Object context, byte[] buffer, int offset, int length);
}
