/*
 * Splits outgoing messages into chunks and hands the bytes to a write callback, interleaving the
 * registered chunk-stream contexts by priority. WriteMessage drives everything. It first runs the
 * connect handshake, then on each call picks a context through SelectContext and advances a staged
 * write of basic header, message header, extended timestamp and one payload chunk, keeping
 * progress in fState so a short write resumes on the next call. Control messages (chunk size,
 * window size, peer bandwidth, abort, acks) are queued in lists that getMessage serves to the
 * protocol context, and ApplyProtocolMsg updates local state once one is fully written. Every byte
 * written is counted in fAckState.fuOutSeq, which the window-limit check compares against to hold
 * back chunk output.
 */
package com.lanvadex.fcs.shared;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes messages to the output as chunks.
 */
public class TCChunkOutputStream extends ChunkCommon implements TGetMsgProc {
	/**
	 * Logger.
	 */
	private static Logger _log = null;
	
	/**
	 * Head of linked-list of <code>TChunkContext</code>.
	 */
	TChunkContext fpContexts
		= null;
	
	/**
	 * <code>TChunkContext</code> associated with the current message being processed.
	 */
	TChunkContext fpActive
		= null;
	
	/**
	 * Callback for writing data.
	 */
	TWriteProc fWrite
		= null;
	
	/**
	 * Object for storing context information.
	 */
	Object fWriteContext
		= null;

	/**
	 * Ring of the chunk stream ids picked by the last SCHEDULING_WINDOW selections, stored as
	 * bytes; 0 marks a slot not yet used, and SelectContext overwrites the oldest slot at
	 * fScheduleIndex.
	 */
	byte[] fScheduleHistory
		= new byte[SCHEDULING_WINDOW];

	/**
	 * Index into the schedule.
	 */
	int fScheduleIndex;
	
	/**
	 * Sum of the priorities of all registered contexts: Register adds, HandleUnregistration
	 * subtracts, and SelectContext passes it to ScheduleStatus.
	 */
	int fPriorityTotal
		= 0;

	/**
	 * Progress of the chunk in flight: stage 2 is the basic header, 3 the message header, 4 the
	 * extended timestamp and 5 the payload, each with its own inset and remaining byte count.
	 */
	TChunkIOState fState
		= new TChunkIOState();
	
	/**
	 * List of protocol messages.
	 */
	TMsgList fpProtocolQueue
		= null;

	/**
	 * User control messages; getMessage serves them only while the protocol queue is empty.
	 */
	TMsgList fpUserCtlMsgQueue
		= null;
	
	/**
	 * <code>true</code> if a version byte was sent, <code>false</code> if not.
	 */
	boolean fbSentVersionByte
		= false;
	
	/**
	 * Time basis subtracted from outgoing message times.
	 */
	int fTimeBasis
		= 0;

	/**
	 * Handshake state, ping buffer and window/bandwidth bookkeeping shared by the write path and
	 * the flow-control handlers.
	 */
	TChunkOutFlowCtl fAckState
		= new TChunkOutFlowCtl();

	public TCChunkOutputStream() {
		this.fState.fStage = 2;
		this.ClearSchedule();
		TChunkContext pProtocolMsgContext
			= new TChunkContext();
		pProtocolMsgContext.fChunkStreamId = ID_PROTOCOL_MSG;
		// The protocol context gets this object as its callbacks, so its messages come from
		// getMessage and the two queues below.
		pProtocolMsgContext.SetCallbacks(this, this);
		// A context with ID_PROTOCOL_MSG is pushed at the head of the context list rather than
		// given a generated id.
		this.Register(
			pProtocolMsgContext,
			PRIORITY_PROTOCOL,
			0);
		
		if (TCChunkOutputStream._log == null) {
			TCChunkOutputStream._log = LoggerFactory.getLogger(TCChunkOutputStream.class);
		}
	}

	/**
	 * HandleUnregistration must run first so that contexts flagged through Unregister are removed;
	 * the asserts then require that only the protocol context is left, so callers unregister every
	 * other context before Release.
	 */
	public void Release() {
		this.HandleUnregistration();
		assert(this.fpContexts.fChunkStreamId == ID_PROTOCOL_MSG);
		assert(this.fpContexts.fpNext == null);
		this.fpContexts.Release();
		this.fpContexts = null;
		this.Reset();
	}

	@Override
	public synchronized TCMessage getMessage(Object context, int priority, int[] pStreamID, long[] pTimeStamp) {
		TCMessage result = null;
		
		if (this.fpProtocolQueue != null) {
			result = this.fpProtocolQueue.fpMsg;
			TMsgList kill = this.fpProtocolQueue;
			// The head is advanced before the old node is released; result already holds the
			// message.
			this.fpProtocolQueue = this.fpProtocolQueue.fpNext;
			kill.Release();
			pStreamID[0] = result.getStreamID();
			pTimeStamp[0] = result.getMsgTime();
		}

		if ( 
				result == null
			&&	this.fpUserCtlMsgQueue != null
		) {
			result = this.fpUserCtlMsgQueue.fpMsg;
			TMsgList kill = this.fpUserCtlMsgQueue;
			this.fpUserCtlMsgQueue = this.fpUserCtlMsgQueue.fpNext;
			kill.Release();
			pStreamID[0] = result.getStreamID();
			pTimeStamp[0] = result.getMsgTime();
		}		
		
		return result;
	}

	public void SetTimeBasis(int timeBasis) {
		this.fTimeBasis = timeBasis;
	}

	public void SetCallbacks(TWriteProc write, Object context) {
		this.fWrite = write;
		this.fWriteContext = context;
	}

	/**
	 * Returns a completed non-protocol message, or null when nothing finished on this call;
	 * pbDidWrite[0] becomes true if any bytes went to the write callback.
	 */
	public synchronized TCMessage WriteMessage(boolean[] pbDidWrite) {
		pbDidWrite[0] = false;
		int[] pInset
			= new int[1];
		int[] pBytesNeeded
			= new int[1];

		TCMessage retval
			= null;

		// Handshake state: sendVersion sends the connect ack, sendAck echoes the peer's ping
		// buffer, sendMsg is normal chunk output. No chunks are written before sendMsg.
		if (this.fAckState.fbState != TChunkOutFlowCtl.sendMsg) {
			if (this.fAckState.fbState == TChunkOutFlowCtl.sendVersion) {
				pbDidWrite[0]
					= this.DoConnectAck(this.fAckState.fbVersion);
				this.fAckState.fbState
					= TChunkOutFlowCtl.sendAck;
			} else if (
						this.fAckState.fbState == TChunkOutFlowCtl.sendAck 
					&&	this.fAckState.fpPingBuffer != null
				) {
				// fuPingSize counts echo bytes still unsent, so the inset is what is already out:
				// with 1000 of 1536 written, fuPingSize is 536 and the next call starts at offset
				// 1000.
				pInset[0]
					= 1536 - this.fAckState.fuPingSize;
				pBytesNeeded[0]
					= this.fAckState.fuPingSize;
				boolean writeret
					= this.Write(
						this.fAckState.fpPingBuffer,
						pInset, 
						pBytesNeeded, 
						pbDidWrite);
				// The remaining count is stored back so a short write resumes where it stopped.
				this.fAckState.fuPingSize
					= pBytesNeeded[0];
				if (writeret) {
					this.fAckState.fpPingBuffer = null;
					this.fAckState.fbState 
						= TChunkOutFlowCtl.sendMsg;
				}
			}
			// Handshake calls never return a message.
			retval
				= null;
		} else if (
					this.fAckState.fboolEnableAck
				&&	!this.fAckState.fboolSendAck
				&&	this.fAckState.fuOutSeq > (
							this.fAckState.fuWinLimit
						+	(
								this.fAckState.fuAckWindow
							*	10
						)
					)
			) {
			// Chunk output pauses while acks are enabled, no ack is pending, and fuOutSeq is past
			// fuWinLimit plus ten windows; with a window of 2500 and a limit of 100000, output
			// stops once fuOutSeq exceeds 125000.
			retval
				= null;
		} else {
			retval
				= null;
			if (
					(this.fpActive == null) 
			) {
				// A new chunk is started only when fpActive is null, which happens after the
				// previous chunk's payload is fully written.
				boolean[] bNewMsg = {false}; 
				this.fpActive
					= this.SelectContext(bNewMsg);
			
				if (this.fpActive != null) {
					this.fState.fBytesNeeded
						= 0;
					this.fState.fInset
						= 0;

					// Time elapsed since the last message this context finished; negative if the
					// output time went backwards.
					int msgDelta = (int) (this.fpActive.fOutMsgTime - this.fpActive.fMsgTime);
		
					// Chunk stream ids below 64 fit in the first byte,
					// 64-319 need one extra byte and larger ids two extra bytes
					assert(this.fpActive.fChunkStreamId >= 2 && this.fpActive.fChunkStreamId < 65600);
					if (this.fpActive.fChunkStreamId < 64) {
						// One byte is sufficient
						this.fState.fControlData[0] = (byte)this.fpActive.fChunkStreamId;
						this.fState.fBytesNeeded
							= 1;
					}
					else if (this.fpActive.fChunkStreamId < 320) {
						// Store the id in 2 bytes 
						this.fState.fControlData[0] = 0; 
						this.fState.fControlData[1] = (byte)(this.fpActive.fChunkStreamId - 64);
						this.fState.fBytesNeeded
							= 2;
					}
					else {
						// Store the id in 3 bytes
						this.fState.fControlData[0] = 1; 
						// Example: id 400 becomes 336, written as bytes 1, 80, 1 (low byte, then
						// high byte).
						this.fState.fControlData[1] = (byte)((this.fpActive.fChunkStreamId - 64) % 256);
						this.fState.fControlData[2] = (byte)((this.fpActive.fChunkStreamId - 64) / 256);
						this.fState.fBytesNeeded
							= 3;
					}
					this.fState.fStage = 2;
					boolean bDone
						= false;
					// Only the first chunk of a new message chooses a header form; continuation
					// chunks leave bDone false and take CONTROL_3.
					if (bNewMsg[0]) {
						this.fpActive.fMsgInset = 0;
						// A changed message stream id needs a full header
						boolean bNewMsgStreamId;
						if(this.fpActive.GetMsgStreamId() != this.fpActive.fOutStreamId)
							bNewMsgStreamId = true;
						else
							bNewMsgStreamId = false;

						// Audio and video messages are never on stream 0
						assert((this.fpActive.fpMsg.getStreamID() != 0) || (this.fpActive.fpMsg.getMsgID() != kMsgAudio && this.fpActive.fpMsg.getMsgID() != kMsgVideo) );
						
						// A full header with the absolute output time is used when the message
						// stream id changes, when this context's previous time is 0, or when the
						// delta is negative.
						if (
								bNewMsgStreamId
							||	this.fpActive.fMsgTime == 0L
							||	msgDelta < 0
						) {
							// Talk about everything
							this.fState.fControlData[0] |= CONTROL_0;
							this.fpActive.SetMsgTypeId(this.fpActive.fpMsg.getMsgID());
							this.fpActive.SetMsgStreamId(this.fpActive.fOutStreamId);				
							this.fpActive.SetMsgLen(this.fpActive.fpMsg.getMsgLen());
							this.fpActive.SetMsgDelta((int)this.fpActive.fOutMsgTime);
							bDone = true;
						} else if (
								this.fpActive.GetMsgLen() != this.fpActive.fpMsg.getMsgLen()
							||	this.fpActive.GetMsgTypeId() != this.fpActive.fpMsg.getMsgID()
						) {
							this.fState.fControlData[0] |= CONTROL_1;
							this.fpActive.SetMsgTypeId(this.fpActive.fpMsg.getMsgID());
							this.fpActive.SetMsgLen(this.fpActive.fpMsg.getMsgLen());
							this.fpActive.SetMsgDelta(msgDelta);
							bDone = true;
						} else if (this.fpActive.GetMsgDelta() != msgDelta) {
							this.fState.fControlData[0] |= CONTROL_2;
							this.fpActive.SetMsgDelta(msgDelta);
							bDone = true;
						}
					}
					// Nothing differs from the previous header, or this is a continuation chunk.
					if (!bDone) {
						this.fState.fControlData[0] |= CONTROL_3;
					}
				}
			}
			// The stage blocks run in sequence within one call: each completed stage sets up the
			// next, so a writer that accepts everything emits a whole chunk per call, while a
			// short write leaves stage, inset and count for the next call.
			if (
					this.fpActive != null
				&&	this.fState.fStage == 2
			) {
				pInset[0]
					= this.fState.fInset;
				pBytesNeeded[0]
					= this.fState.fBytesNeeded;
				boolean writeret 
					= this.Write(
						this.fState.fControlData,
						pInset,
						pBytesNeeded,
						pbDidWrite);
				this.fState.fBytesNeeded
					= pBytesNeeded[0];
				this.fState.fInset
					= pInset[0];
				if (writeret) {
					this.fState.fStage = 3;
					this.fState.fInset
						= 0;
					// The message header length follows from the control bits just written.
					this.fState.fBytesNeeded
						= this.fpActive.GetHeaderSize(this.fState.fControlData[0] & CONTROL_MASK);
				}
			}
			if (
					this.fpActive != null
				&&	this.fState.fStage == 3
			) {
				pInset[0]
					= this.fState.fInset;
				pBytesNeeded[0]
					= this.fState.fBytesNeeded;
				boolean writeret 
					= this.Write(
						this.fpActive.fHeader,
						pInset,
						pBytesNeeded,
						pbDidWrite);
				this.fState.fBytesNeeded
					= pBytesNeeded[0];
				this.fState.fInset
					= pInset[0];
				if (writeret) {
					this.fState.fStage = 4;
					this.fState.fInset
						= 0;
					// With no extended timestamp, the count is 0, so stage 4 completes at once
					// without calling the callback.
					this.fState.fBytesNeeded
						= (this.fpActive.HasExtendedTimestamp() ? 4 : 0);
				}
			}
			if (
					this.fpActive != null
				&&	this.fState.fStage == 4
			) {
				pInset[0]
					= this.fState.fInset;
				pBytesNeeded[0]
					= this.fState.fBytesNeeded;
				boolean writeret 
					= this.Write(
						this.fpActive.fExtendedTimestamp,
						pInset,
						pBytesNeeded,
						pbDidWrite);
				this.fState.fBytesNeeded
					= pBytesNeeded[0];
				this.fState.fInset
					= pInset[0];
				if (writeret) {
					this.fState.fStage = 5;
					int messageBytesLeft
						= this.fpActive.GetMsgLen() - this.fpActive.fMsgInset;
					// One chunk carries at most fMaxChunkSize bytes: with a maximum of 128, a
					// 300-byte message and 256 bytes already sent, this chunk is 44 bytes.
					this.fState.fBytesNeeded
						= CoreMin(this.fState.fMaxChunkSize, messageBytesLeft);
					this.fState.fInset
						= 0;
				}
			}
			if (
					this.fpActive != null
				&&	this.fState.fStage == 5
			) {
				pInset[0]
					= this.fState.fInset + this.fpActive.fMsgInset;
				pBytesNeeded[0]
					= this.fState.fBytesNeeded;
				boolean writeret 
					= this.Write(
						this.fpActive.fpMsg.getMsgBuffer(),
						pInset,
						pBytesNeeded,
						pbDidWrite);
				this.fState.fBytesNeeded
					= pBytesNeeded[0];
				this.fState.fInset
					= pInset[0] - this.fpActive.fMsgInset;
				if (writeret) {
					this.fpActive.fMsgInset += this.fState.fInset;
					if (
							this.fpActive.fMsgInset 
						==	this.fpActive.GetMsgLen()
					) {
						// The finished message's time becomes the base for the next delta on this
						// context.
						this.fpActive.fMsgTime = this.fpActive.fOutMsgTime;
						if (
								this.fpActive.fChunkStreamId
							==	ID_PROTOCOL_MSG
						) {
							// Protocol messages change local state when written and are never
							// returned to the caller.
							this.ApplyProtocolMsg(this.fpActive.fpMsg);
						} else {
							retval
								= this.fpActive.fpMsg;
						}
						this.fpActive.fpMsg 
							= null;											
					} else if (this.fpActive.fpMsg.getMsgSlot() == 0) { //If we are in the initial slot
						// A partly sent message in slot 0 raises the chunk size to its length,
						// capped at MAX_CHUNK_SIZE, by queuing a set-chunk-size message;
						// fMaxChunkSize changes only after that message is written, so chunks
						// before then keep the old size.
						int newMaxChunkSize = CoreMin(this.fpActive.fpMsg.getMsgLen(), MAX_CHUNK_SIZE);
						if (this.fState.fMaxChunkSize < newMaxChunkSize)
							this.SetMaxChunkSize(newMaxChunkSize);
					}
					// Clearing fpActive after every chunk makes the next call reselect, so streams
					// interleave chunk by chunk.
					this.fpActive
						= null;
				}
			}
			
			if (_log.isDebugEnabled() && retval != null) {
				_log.debug("Message " + retval.getTime() + " " + retval.getType() + " " + retval.getMsgLen() + " written");
			}
		}

		return retval;
	}

	/**
	 * Drops the chunk in progress and all queued control messages, and resets schedule counts;
	 * registered contexts stay.
	 */
	public synchronized void Reset() {
		this.fpActive
			= null;
		this.fpProtocolQueue
			= null;
		this.fpUserCtlMsgQueue
			= null;
		this.ClearSchedule();
	}

	/**
	 * Non-protocol contexts get the lowest free id from ID_STREAM_BASE by walking the id-ordered
	 * list; with ids base, base+1 and base+3 present, the new context gets base+2 and is linked
	 * before base+3, keeping the list in ascending order.
	 */
	public synchronized void Register(
			TChunkContext pChunkContext, 
			int priority, 
			int iQueueID) {
		pChunkContext.fQueueID = iQueueID;
		pChunkContext.fPriority = priority;
		if (
				pChunkContext.fChunkStreamId
			==	ID_PROTOCOL_MSG
		) {
			assert(
					this.fpContexts == null
				||	this.fpContexts.fChunkStreamId != ID_PROTOCOL_MSG
			);
			pChunkContext.fpNext = this.fpContexts;
			this.fpContexts 
				= pChunkContext;
		} else {
			int chunkStreamId
				= ID_STREAM_BASE;
			if (this.fpContexts == null) {
				this.fpContexts
					= pChunkContext;
			} else {
				TChunkContext i
					= this.fpContexts;
				TChunkContext pi
					= this.fpContexts;
				while (i != null && i.fChunkStreamId <= chunkStreamId) {
					chunkStreamId
						= i.fChunkStreamId + 1;
					pi = i;
					i = i.fpNext;
				}
				pChunkContext.fChunkStreamId = chunkStreamId;
				pChunkContext.fpNext = i;
				pi.fpNext = pChunkContext;
			}
		}
		// Any registration restarts the schedule so counts from the old set of contexts do not
		// carry over.
		this.ClearSchedule();
		this.fPriorityTotal
			+= pChunkContext.fPriority;
	}

	public synchronized void Unregister(
			TChunkContext pChunkContext
	) {
		// Only flags the context; it is unlinked at the next SelectContext or Release.
		pChunkContext.fbUnregister = true;
	}
	
	/**
	 * Sends the size as a 4-byte big-endian protocol message; the local chunk size follows only
	 * when ApplyProtocolMsg sees that message written.
	 */
	public void SetMaxChunkSize(int maxChunkSize) {
		TCMessage pMsg 
			= new TCMessage();
		pMsg.setMsgID(PM_SETCHUNKSIZE);
		byte[] data = new byte[4]; 
		data[0] = (byte)(maxChunkSize>>24);
		data[1] = (byte)(maxChunkSize>>16);
		data[2] = (byte)(maxChunkSize>>8);
		data[3] = (byte)maxChunkSize;
		pMsg.write(data);
		
		this.QueueProtocolMsg(pMsg);
	}

	/** Send User Control Message
	@param pBytes message payload
	@param iSize payload size
	*/
	public void SendUserCtrlMsg(byte[] pBytes, int iSize) {
		TCMessage pMsg 
			= new TCMessage();
		pMsg.setMsgID(PM_USERCTRL);//type
		pMsg.write(pBytes, iSize);//payload
		
		// Goes to its own queue, which getMessage serves only after all protocol messages.
		this.QueueUserCtlMsg(pMsg);
	}
	
	/**
	 * Dispatches flow-control events; the types of pArg1 and pArg2 depend on the event, and the
	 * return value is true when the event was handled.
	 */
	public boolean HandleFlowControlEvent(
			int iEvent,
			Object pArg1,
			Object pArg2
	) {
		boolean boolret
			= false;
		switch (iEvent) {
		case evtAckSend :
			// Queue the window acknowledgement
			((TCMessage)pArg1).setMsgID(PM_ACKCHUNK);
			this.QueueProtocolMsg((TCMessage)pArg1);
			// A pending ack lifts the window check in WriteMessage until the ack message is
			// written and ApplyProtocolMsg clears the flag.
			this.fAckState.fboolSendAck
				= true;
			boolret
				= true;
			break;
		case evtAckRecv :
			//Get the sequence number from the message and calculate
			// the window based on the feedback
			this.HandleWinAckRecv(
					((TCMessage)pArg1).getMsgBuffer());
			boolret
				= true;
			break;
		case evtConnectReq :
			boolret
				= this.HandleConnectReq(
					((byte[])pArg1)[0]);
			break;
		case evtConnectAck :
			boolret
				= this.HandleConnectAck((byte[])pArg1, ((Long)pArg2).longValue());
			break;
		case evtConnectAckRecv :
			boolret
				= this.HandleConnectAckRecv((byte[])pArg1);
			break;
		case evtUpStrmBW :
			{
				byte[] msgBuffer
					= ((TCMessage)pArg1).getMsgBuffer();
				// TCMessage, 4 bytes arg1, 1 byte arg2
				int uNewBW = Get4ByteInt(msgBuffer, 0);
				short uType = msgBuffer[4];
				// Only the upstream limit changes here, since the downstream argument is 0.
				boolret
					= this.SetBWLimit(uNewBW, 0L, uType);
			}
			break;	    
		case evtDownStrmBW :
			this.fAckState.fuDownStrmBW 
				= (int)((Long)pArg1).longValue();
			boolret
				= true;
			break;
		default:
			break;
		}
		return boolret;
	}

	/**
	 * Recomputes fuWinLimit from a peer ack. Example: window 10000, 8000 bytes sent since the last
	 * ack, 500 time units elapsed and range 5000 give an allowance of 5000, excess 3000, and a
	 * limit of fuOutSeq + max(7000, 1) = fuOutSeq + 7000.
	 */
	public boolean HandleWinAckRecv(
			byte[] msgBuffer) {
		long lRange;
		long lBytesSent;
		long uLastSeq;

		long uTime = GETTIME();
		
		synchronized(this) {
			 
			uLastSeq
				= this.fAckState.fuLastAckSeq;

			// Bytes written since the previous ack, measured from the output count saved then.
			lBytesSent
				= this.fAckState.fuOutSeq - this.fAckState.fuLastWinStart;
			this.fAckState.fuLastWinStart
				= this.fAckState.fuOutSeq;

			this.fAckState.fuLastAckSeq 
				= Get4ByteInt(msgBuffer, 0);

			// A smaller ack number than the previous one is treated as counter wrap: the output
			// count is rebased by the old ack value and the limit dropped to 0.
			if (this.fAckState.fuLastAckSeq < uLastSeq) {
				// 32 bit wrap-a-round 
				this.fAckState.fuOutSeq
					= (this.fAckState.fuOutSeq - uLastSeq);
				this.fAckState.fuWinLimit
					= 0;
			}
			
			// Window minus the bytes still unacknowledged; negative when more than a whole window
			// is outstanding.
			lRange
				= this.fAckState.fuAckWindow - (this.fAckState.fuOutSeq - this.fAckState.fuLastAckSeq);

			long uTimeDiff = (uTime - this.fAckState.fuWindowStart);
			this.fAckState.fuWindowStart = uTime;

			uTime 
				= ((this.fAckState.fuAckWindow * uTimeDiff) / 1000);
			// Bytes sent beyond what the window allows over the elapsed time, floored at 0.
			uTime = (uTime>lBytesSent) ? 0 : lBytesSent - uTime;
			// With more than a window outstanding, the limit becomes the current output count.
			if (lRange < 0) {
				this.fAckState.fuWinLimit
					= 0;
			} else {
				this.fAckState.fuWinLimit
				= (CoreMax(		this.fAckState.fuAckWindow - uTime, 
												lRange - (this.fAckState.fuAckWindow>>1) + 1)); // ensure that there is a minimum frame 
			}
			
			// Make the limit relative to the current output sequence
			this.fAckState.fuWinLimit 
				+= this.fAckState.fuOutSeq;

			return true;
		}	
	}

	/**
	 * Sets upstream and downstream limits; values of 0 or less are ignored and positive ones are
	 * raised to at least 1000. Type 0 fixes the window, type 1 only lowers it, and other types
	 * change it only when a fixed value is in force.
	 */
	public boolean SetBWLimit(
			long uUpBytes, 
			long uDownBytes, 
			short uType) {
		// Check the requested limits
		if (uUpBytes > 0) {
			uUpBytes 
				= CoreMax(1000L, uUpBytes);
			
			synchronized(this) {
				
				int uOldWindow = this.fAckState.fuAckWindow;
				if (uType == 0 || uType == 1) {
					this.fAckState.fuUserUpBWLimit 
						= (int)uUpBytes; 
					this.fAckState.fbOverRide = uType == 0; 

					// Apply the new window immediately
					if (this.fAckState.fbOverRide)
					{
						this.fAckState.fuAckWindow 
							= (int)uUpBytes;
					} else				// Applying the dynamic setting, we'll take the lowest of either
					{
						if (this.fAckState.fuAckWindow > uUpBytes)
							this.fAckState.fuAckWindow 
								= (int)uUpBytes;				
					}
				}
				else if (this.fAckState.fbOverRide && this.fAckState.fuAckWindow != uUpBytes)	// If a locked in value then set it 
				{
					this.fAckState.fuAckWindow
						= (int)uUpBytes; 
				}	
				
				// A changed window widens the current limit at once and is sent to the peer as a
				// window acknowledgement size.
				if (uOldWindow != this.fAckState.fuAckWindow) {
					// A changed window is added to the current limit at once and sent to the peer
					// as a window acknowledgement size.
					this.fAckState.fuWinLimit += this.fAckState.fuAckWindow;	// small adjust for immediate change
					// Send the peer window to the peer
					this.SetPeerWindow(this.fAckState.fuAckWindow);
				}
			}
		}

		// Check the requested limits
		if (uDownBytes>0)
		{
			uDownBytes 
				= CoreMax(1000L, uDownBytes);

			// Create the protocol message to set the downstream size
			TCMessage pMsg
				= new TCMessage();

			// Downstream limit goes out as 4 big-endian bytes plus the type byte.
			byte[] data = new byte[5];
			data[0] = (byte)(uDownBytes>>24);
			data[1] = (byte)(uDownBytes>>16);
			data[2] = (byte)(uDownBytes>>8);
			data[3] = (byte)uDownBytes;
			data[4] = (byte)(uType&0xff);
			
			pMsg.write(data, 5);
			pMsg.setMsgID(PM_PEERBANDWIDTH);
			this.QueueProtocolMsg(pMsg);
		}
		return true;
	}

	/**
	 * Return measured bandwidth in bytes per second
	 */
	public int GetMeasuredBW() {
		return this.fAckState.fuMeasuredBW;
	}
	
	public int GetUpStrmBW()
	{
		return this.fAckState.fuAckWindow;
	}
	
	public int GetDownStrmBW()
	{
		return this.fAckState.fuDownStrmBW;
	}
	
	/**
	 * fuUpRTT is set in HandleConnectAckRecv.
	 */
	public int GetLatency() {
		// Half the round trip time
		return (this.fAckState.fuUpRTT >> 1);
	}
	
	/**
	 * Defaults of 1000 or less keep the previous defaults; applying them with type 2 changes the
	 * upstream window only if a fixed value is in force, while the downstream limit is always
	 * queued when positive.
	 */
	public synchronized void SetDefBandwidth(
			long uUpBytes, 
			long uDownBytes) {
		if (uUpBytes > 1000) {
			this.fAckState.fuDefUpBW
				= (int)uUpBytes;
		}
		if (uDownBytes > 1000) {
			this.fAckState.fuDefDownBW
				= (int)uDownBytes;
		}
		this.fAckState.fuDownStrmBW
			= this.fAckState.fuDefDownBW;
		this.SetBWLimit(
			this.fAckState.fuDefUpBW,
			this.fAckState.fuDefDownBW,
			(short) 2);
	}

	/**
	 * Marks client mode and sets the handshake state to 1, the value WriteMessage compares against
	 * its TChunkOutFlowCtl states.
	 */
	public synchronized boolean SetClientMode() {
		this.fAckState.fbClientMode
			= true;
		this.fAckState.fbState
			= 1;

		return true;
	}

	/**
	 * Picks the non-empty context with the lowest ScheduleStatus, with ties going to the earlier
	 * context in the list. A context with no pending message and none to fetch is marked empty and
	 * the search repeats; null means every context is empty. pbNewMsg[0] reports whether a fresh
	 * message was fetched.
	 */
	private TChunkContext SelectContext(
		boolean[] pbNewMsg
	){
		// Examine lowest count on next message
		TChunkContext result 
			= null;

		pbNewMsg[0] 
			= false;

		if ( this.fpContexts != null ) {
			this.HandleUnregistration();
		  TChunkContext i
		  	= this.fpContexts;
			for (; i!=null; i=i.fpNext) {
				i.fbEmpty = false;
			}

			while (result == null) {
				for (
						i=this.fpContexts; 
						i!=null; 
						i=i.fpNext) {
					if (
							!i.fbEmpty 
						&& (
									( result == null )
								||( i.ScheduleStatus(this.fPriorityTotal) < result.ScheduleStatus(this.fPriorityTotal)) 
							)
					) {
						result = i;
					}
				}
				
				if ( result == null )
					return result;
					
				if (result.fpMsg == null) {
					result.fpMsg = result.GetNextMessage();
					if (result.fpMsg != null) {
						pbNewMsg[0]
							= true;
						// The output time is shifted by the time basis once, when the message is
						// fetched.
						result.fOutMsgTime -= (long) this.fTimeBasis;
					}  
				}
				if (result.fpMsg != null) {
					// The chosen context gains a count and the context whose id is in the history
					// slot being overwritten loses one, so counts reflect only the last
					// SCHEDULING_WINDOW selections; an unused slot holds 0, which matches no
					// context.
					result.fCount++;
           for (TChunkContext i1 = this.fpContexts; i1 != null; i1 = i1
               .fpNext) {
              if (i1.fChunkStreamId == this.fScheduleHistory[this.fScheduleIndex]) {
                 // Donate count
                 i1.fCount--;
                 break;
              }
					}
					assert(result.fChunkStreamId != 0);
					this.fScheduleHistory[this.fScheduleIndex]
						= (byte)result.fChunkStreamId;
					this.fScheduleIndex++;
					
					this.fScheduleIndex 
						%= SCHEDULING_WINDOW;
				} else {
					result.fbEmpty = true;
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Resets every context's count and empties the history ring.
	 */
	private void ClearSchedule() {
		for (
				TChunkContext i = this.fpContexts; 
				i != null; 
				i = i.fpNext) {
			i.fCount = 0;
		}
		Arrays.fill(
			this.fScheduleHistory,
			(byte)0);
		this.fScheduleIndex = 0;
	}

	/**
	 * Sends up to pBytesNeeded[0] bytes from pInset[0]; the callback may take fewer, and the inset
	 * and count are advanced by what it took. Returns true once nothing remains; a count of 0
	 * returns true without calling the callback or touching pbDidWrite.
	 */
	private boolean Write(
		byte[] buffer,
		int[] pInset,
		int[] pBytesNeeded,
		boolean[] pbDidWrite
	){
		if (pBytesNeeded[0] != 0) {
			int bytesWritten = this.fWrite.doWrite(this.fWriteContext, buffer, pInset[0], pBytesNeeded[0]);
			pInset[0] += bytesWritten;
			pBytesNeeded[0] -= bytesWritten;
			pbDidWrite[0]
				= true;
			// Every byte written, including handshake bytes, goes into the sequence count used by
			// the window check.
			this.fAckState.fuOutSeq 
				+= bytesWritten;	// count the stream output sizes
		}
		return pBytesNeeded[0]==0;
	}

	/**
	 * Appends at the tail so protocol messages go out in the order queued.
	 */
	private synchronized void QueueProtocolMsg(TCMessage pMsg) {
		if (this.fpProtocolQueue == null) {
			this.fpProtocolQueue
				= new TMsgList(pMsg);
		} else {
			TMsgList pCur
				= this.fpProtocolQueue;
			TMsgList pNext
				= this.fpProtocolQueue;
			while (pNext!=null) {
				pCur = pNext;
				pNext = pNext.fpNext;
			}
			pCur.fpNext = new TMsgList(pMsg);
		}
	}
	
	
	private synchronized void QueueUserCtlMsg(TCMessage pMsg) {
		if (this.fpUserCtlMsgQueue == null) {
			this.fpUserCtlMsgQueue
				= new TMsgList(pMsg);
		} else {
			TMsgList pCur
				= this.fpUserCtlMsgQueue;
			TMsgList pNext
				= this.fpUserCtlMsgQueue;
			while (pNext!=null) {
				pCur = pNext;
				pNext = pNext.fpNext;
			}
			pCur.fpNext = new TMsgList(pMsg);
		}
	}

	/**
	 * Runs after a protocol message is fully written; only the chunk-size and ack messages change
	 * local state.
	 */
	private void ApplyProtocolMsg(TCMessage pMsg) {
		switch (pMsg.getMsgID()) {
		case PM_SETCHUNKSIZE:
			byte[] msgBuffer
				= pMsg.getMsgBuffer();
			// Reads back the 4-byte size that SetMaxChunkSize encoded.
			this.fState.fMaxChunkSize = Get4ByteInt(msgBuffer, 0);
			break;
		case PM_ABORTMESSAGE:
			break;
		case PM_ACKCHUNK:
			this.fAckState.fboolSendAck 
				= false;
			break;
		case PM_USERCTRL:
			break;
		case PM_WINACKSIZE:
			break;
		case PM_PEERBANDWIDTH:
			break;
		default:
			assert(false);
			break;				
		}
	}
	
	/**
	 * Unlinks every context flagged by Unregister, subtracts its priority, and resets the schedule
	 * if any were removed.
	 */
	private void HandleUnregistration() {
		boolean bDidUnregister
			= false;
		TChunkContext i
			= this.fpContexts;
		TChunkContext prev
			= null;
		TChunkContext kill;
		while (i != null) {
			if ( i.fbUnregister ) {
				// A context removed mid-message queues an abort message naming its chunk stream
				// id.
				if (i.fpMsg != null) {
					// The abort payload is the chunk stream id as 4 big-endian bytes.
					TCMessage pMsg
						= new TCMessage();
					pMsg.setMsgID(PM_ABORTMESSAGE);
					byte[] data = new byte[4]; 
					data[0] = (byte)(i.fChunkStreamId>>24);
					data[1] = (byte)(i.fChunkStreamId>>16);
					data[2] = (byte)(i.fChunkStreamId>>8);
					data[3] = (byte)i.fChunkStreamId;
					pMsg.write(data);
					this.QueueProtocolMsg(pMsg);
				}
				kill 
					= i;
				this.fPriorityTotal -= kill.fPriority;
				bDidUnregister = true;
				i = i.fpNext;
				kill.Release();
				// Unlinks the context, whether it heads the list or follows prev.
				if (kill == this.fpContexts)
					this.fpContexts = i;
				else
					prev.fpNext = i;
			} else {
				prev = i;
				i = i.fpNext;
			}
		}
		if (bDidUnregister)
			this.ClearSchedule();
	}

	/**
	 * Writes the version byte once; for version 3 and above it then writes a 1536-byte buffer
	 * holding the current time in bytes 0 to 3, zeros in 4 to 7, and generated values in the even
	 * positions from 8 on.
	 */
	private boolean DoConnectAck(byte fbVersion)	
	{
		if (!this.fbSentVersionByte) {
			byte[] pTmp 
				= {fbVersion};
			int[] pInset
				= {0};
			int[] pBytesNeeded
				= {1};
			boolean[] bDidWrite
				= {false};
			this.fbSentVersionByte
				= this.Write(
					pTmp,
					pInset,
					pBytesNeeded,
					bDidWrite);
			assert(this.fbSentVersionByte);
			if (!this.fbSentVersionByte)
				return false;
			// Real message to follow
			if (fbVersion >= 3) { // No challenge below version 3
				byte[] data = new byte[1536];
				long uTime; // Use ping time as challenge basis
	
				uTime = GETTIME();
				data[0] = (byte)((int)(uTime>>24));
				data[1] = (byte)((int)(uTime>>16));
				data[2] = (byte)((int)(uTime>>8));
				data[3] = (byte)((int)(uTime));
				data[7] = 0;
				data[6] = 0;
				data[5] = 0;
				data[4] = 0;
	
				byte bLastVal = (byte)((int)(uTime));
				for (
						int i = 8; 
						i < data.length; 
						i += 2) {
					// Each even byte is derived from the previous generated byte through
					// RANDOMNESS_MULTIPLIER; odd bytes stay 0.
					data[i] = (byte)(((RANDOMNESS_MULTIPLIER*bLastVal + 1))%256);
					bLastVal = data[i];
				}
				pInset[0] = 0;
				pBytesNeeded[0] = data.length;
				this.fbSentVersionByte
					= this.Write(
						data,
						pInset,
						pBytesNeeded,
						bDidWrite);
				// A short write of the buffer returns false; the rest is not resumed here.
				if (!this.fbSentVersionByte)
					return false;
			}
		}
		return this.fbSentVersionByte;
	}

	/**
	 * Set stream window size for peer and sends update.
	 * @param uSize
	 */
	private void SetPeerWindow(int uSize) {
		TCMessage pMsg 
			= new TCMessage();
		byte[] data = new byte[4];
		data[0] = (byte)(uSize>>24);
		data[1] = (byte)(uSize>>16);
		data[2] = (byte)(uSize>>8);
		data[3] = (byte)uSize;
		pMsg.write(data, 4);
		pMsg.setMsgID(PM_WINACKSIZE);
		this.QueueProtocolMsg(pMsg);
		return;		
	}

	private boolean HandleConnectReq(byte bVersion)
	{
		return (bVersion >= 3); // No response below version 3
	}

	/**
	 * Keeps the peer's first 1536 bytes with the read time in bytes 4 to 7, big-endian;
	 * WriteMessage echoes this buffer in the sendAck state.
	 */
	private synchronized boolean HandleConnectAck(
			byte[] pAckData,
			long uReadTime
	){
		this.fAckState.fpPingBuffer
			= new byte[1536];
		System.arraycopy(pAckData, 0, this.fAckState.fpPingBuffer, 0, 1536);
		// replace time in buffer
		this.fAckState.fpPingBuffer[4] 
			= (byte)((int)(uReadTime>>24));
		this.fAckState.fpPingBuffer[5] 
			= (byte)((int)(uReadTime>>16));
		this.fAckState.fpPingBuffer[6] 
			= (byte)((int)(uReadTime>>8));
		this.fAckState.fpPingBuffer[7] 
			= (byte)((int)uReadTime);

		return true;
	}

	private boolean HandleConnectAckRecv(
			byte[] pAckData
	){
		// u1 and u2 are bytes 0 to 3 and 4 to 7 of the peer data as unsigned values; u3 is the
		// current time.
		long u1 = S2U(Get4ByteInt(pAckData[0],pAckData[1],pAckData[2],pAckData[3]));
		long u2 = S2U(Get4ByteInt(pAckData[4],pAckData[5],pAckData[6],pAckData[7]));
		long u3 = GETTIME();

    	synchronized (this) {
    		this.fAckState.fuUpRTT 
        		= (int) (u3 - u1 - u2);
    		long uBWIn100Bps 
        		= 128000000;
    		if (u2 > 0)
    		{
        		// Example: u2 of 16 gives 1536 / 16 * 1000 = 96000.
        		uBWIn100Bps
            	= (int)(1536.0 / u2 * 1000); // Standard packet divide by the time in msec
    		}
    		
    		// Adds a round-trip share: with 96000 and fuUpRTT 40, this is 96 * 10 + 96000 = 96960,
    		// then floored at 1000.
    		this.fAckState.fuMeasuredBW 
        		= (int)(uBWIn100Bps / 1000 * (this.fAckState.fuUpRTT>>2) + uBWIn100Bps);
    		this.fAckState.fuMeasuredBW
        		= CoreMax(1000, this.fAckState.fuMeasuredBW);
    		
    		return true;
    	}
    }
}
