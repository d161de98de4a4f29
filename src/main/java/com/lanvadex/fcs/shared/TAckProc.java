package com.lanvadex.fcs.shared;

/**
 * Flow-control notification from a chunk stream: iEvent is one of the evt* values in Globals.
 */
public interface TAckProc
{
	void onAck(Object context, int iEvent, Object pArg1, Object pArg2);
}
