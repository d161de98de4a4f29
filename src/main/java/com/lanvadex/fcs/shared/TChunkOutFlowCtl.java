package com.lanvadex.fcs.shared;

public class TChunkOutFlowCtl extends ChunkCommon
{
	boolean fboolEnableAck = true;
	int fuAckWindow = 250000;
	long fuLastAckSeq = 0;
	long fuOutSeq = 0;
	boolean fboolSendAck = false;
	long fuLastWinStart = 0;
	long fuWinLimit = 250000;
	/**
	 * Read once per instance at construction, after the superclass constructor has run.
	 */
	long fuWindowStart = GETTIME();
	short fbState = sendVersion;
	byte[] fpPingBuffer = null;
	/**
	 * Equals the buffer TChunkInFlowCtl allocates (3072 / 2 = 1536 bytes).
	 */
	int fuPingSize = 1536;
	byte fbVersion = 3;
	boolean fbClientMode = true;
	public static final int waitForClientVer = 0;
	public static final int sendVersion = 1;
	public static final int sendAck = 2;
	public static final int sendMsg = 3;

	int fuDefUpBW = 250000;
	int fuDefDownBW = 250000;
	int fuMeasuredBW = 0;
	int fuUpRTT = 0;
	
	int fuUserUpBWLimit = 0; //| user bandwidth limit
	boolean fbOverRide = true; //fbOverRide = true(soft limit), fbOverRide = false(hard limit)
	
	int fuDownStrmBW = 0;
	
	public static final int qosPoor=0; //ping is poor
	public static final int qosFair=1; //ping is fair
	public static final int qosGood=2; //ping is good
	public static final int qosBytes=3;//ping is not supported; use of bytes written to the server as the measurement

	/**
	 * These values are fixed numbers and do not follow the order of the lines.
	 */
	public static final int dynSoft=2;   //dynamic soft limit
	public static final int userHard=0;  //user hard limit
	public static final int userSoft=1;  //user soft limit
}
