/*
 * Holds inbound flow-control state: read time, ping size and buffer, acknowledgement window,
 * sequence counters and an enable flag. It also holds a notify callback and its context, which
 * SetCallbacks stores as given.
 */
package com.lanvadex.fcs.shared;

public class TChunkInFlowCtl implements Globals
{
	///////////////////////////////////////////////////////////
	//
	// variable workspace
	///////////////////////////////////////////////////////////
	long fuReadTime =                             0;
	int fuPingSize =                             3072;
	/**
	 * Sized once at construction from fuPingSize, which is initialised first: 3072 / 2 = 1536
	 * bytes. Changing fuPingSize later does not resize it.
	 */
	byte []fpPingBuffer = new byte[fuPingSize / 2];

	Object fpContext = null;
	TAckProc fpAckNotify = null;
	long fuAckWindow =                    250000;
	long fuLastAckSeq =                           0;
	long fuInReadSeq =                            0;
	boolean fboolEnableAck =                       true;
	
	
	///////////////////////////////////////////////////////////
	//
	// Parameters:
	//   ackProc     - ack notification procedure to be called
	//   context     - parameter to pass to the notify procedure
	///////////////////////////////////////////////////////////
	public void SetCallbacks (TAckProc ackProc, Object context)
	{
		fpContext = context;         
		fpAckNotify = ackProc;
	}
}
