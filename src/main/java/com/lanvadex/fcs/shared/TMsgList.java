/*
 * Singly linked list node carrying one message; Release drops both the message and the next link.
 */
package com.lanvadex.fcs.shared;

public class TMsgList
{
	public TMsgList fpNext = null;
	public TCMessage fpMsg = null;

	public TMsgList (TCMessage pMsg)
	{
		fpMsg = pMsg;                    
	}
	
	public void Release()
	{
		fpMsg = null;
		fpNext = null;           
	}
}
