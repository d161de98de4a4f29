/*
 * Defines a message with a double timestamp, an integer type code and a raw byte payload.
 */
package com.lanvadex.fcs.common;

public interface Message
{
	final static int TYPE_AUDIO   = 8;
	final static int TYPE_VIDEO   = 9;
	/**
	 * In decimal, these hex codes are 18 and 20.
	 */
	final static int TYPE_DATA    = 0x12;
	final static int TYPE_COMMAND = 0x14;
	
	double getTime();
	void setTime(double ts);
	int getType();
	void setType(int t);
	byte [] getData();
	void setData(byte [] b);
}
