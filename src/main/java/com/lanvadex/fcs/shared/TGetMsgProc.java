package com.lanvadex.fcs.shared;

/**
 * Message source of a chunk context: returns the next message of queue priority, or null, and
 * fills its stream id and time stamp into the one-element arrays.
 */
public interface TGetMsgProc
{
	TCMessage getMessage(Object context, int priority, int[] pStreamID, long[] pTimeStamp);
}
