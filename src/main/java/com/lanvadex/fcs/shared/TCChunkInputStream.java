package com.lanvadex.fcs.shared;

import java.util.Arrays;

/**
 * acks are not generated automagically by TCChunkInputStream / deserializers
 * <p>
 * its up to someone externally to monitor the state of the the stream and set
 * ack
 * obligations when they need to be set (via TriggerAck)
 * <p>
 * deserialize bytes -> object
 */
public class TCChunkInputStream extends ChunkCommon {
    private TChunkContext fpContexts = null; //per streamID
    private TChunkContext fpActive = null; //for reading
    private TReadProc fRead = null;
    private Object fReadContext = null;

    // read stages: 1 = reset, 2 = control data, 3 = header,
    // 4 = extended timestamp, 5 = message data, 0 = reserved
    private TChunkIOState fState = new TChunkIOState();
    private byte fVersionByte = 0;
    private TChunkInFlowCtl fAckState = new TChunkInFlowCtl();
    private boolean fbHadError = false;

    //-----------------------------------------------------------------------------

    public TCChunkInputStream() {
        fState.fStage = 1;
    }

    /**
     * sets the callback used to read bytes off the wire
     */
    public void SetCallbacks(TReadProc read, Object readContext) {
        fRead = read;
        fReadContext = readContext;
    }

    // interface to reading off the wire
    public TCMessage ReadMessage(boolean[] pbBytesRemaining) {
        if (fbHadError) {
            return null;
        }

        TCMessage retval = null;

        byte[] fVersionByteBuf = new byte[1];
        int[] inset = new int[] { 0 };

        int[] bytesNeeded = new int[] { 1 };
        pbBytesRemaining[0] = true;
        boolean[] bContinue = new boolean[] { true };

        while (retval == null && bContinue[0]) {
            if (fVersionByte == 0) {
                // read the version byte first
                inset[0] = 0;
                bytesNeeded[0] = 1;
                fVersionByteBuf[0] = fVersionByte;

                boolean readret = Read(fVersionByteBuf, inset, bytesNeeded, pbBytesRemaining, bContinue);
                fVersionByte = fVersionByteBuf[0];

                if (readret) {
                    // check the handshake type here
                    // we don't do the handshake if version is less than 3
                    assert (fVersionByte <= CHUNK_STREAM_VERSION);

                    if (fVersionByte > CHUNK_STREAM_VERSION) {
                        // error unspported version
                        fbHadError = true;
                        return null;
                    }

                    if (fVersionByte < CHUNK_STREAM_VERSION) {
                        // fire the ping request via evtConnectReq to upper layer
                        fAckState.fpAckNotify.onAck(fAckState.fpContext, evtConnectReq, fVersionByteBuf, null);

                        fAckState.fboolEnableAck = false;
                        // no need to enable dynamic ack anymore.
                        fAckState.fpAckNotify.onAck(fAckState.fpContext, evtDisableAck, null, null);
                    } else {
                        // fire the ping request via event evtConnectReq
                        fAckState.fpAckNotify.onAck(fAckState.fpContext, evtConnectReq, fVersionByteBuf, null);
                    }
                } // if read
            } else if (fVersionByte >= CHUNK_STREAM_VERSION && fAckState.fuPingSize > 0) {
                if (fAckState.fuPingSize > DYN_ACK_PAYLOAD) {
                    bytesNeeded[0] = fAckState.fuPingSize - DYN_ACK_PAYLOAD;
                    inset[0] = DYN_ACK_PAYLOAD - bytesNeeded[0];

                    if (inset[0] == 0) {
                        // if inset is 0, it means we haven't read anything yet
                        // so, reset the read time
                        fAckState.fuReadTime = GETTIME();
                    }

                    if (Read(fAckState.fpPingBuffer, inset, bytesNeeded, pbBytesRemaining, bContinue)) {
                        fAckState.fuReadTime = GETTIME() - fAckState.fuReadTime;

                        fAckState.fpAckNotify.onAck(fAckState.fpContext, evtConnectAck, fAckState.fpPingBuffer,
                                new Long(fAckState.fuReadTime));
                        fAckState.fuPingSize = DYN_ACK_PAYLOAD;
                    } else {
                        fAckState.fuPingSize = DYN_ACK_PAYLOAD * 2 - inset[0];

                    }
                } else {
                    inset[0] = DYN_ACK_PAYLOAD - fAckState.fuPingSize;
                    int[] pfuPingSize = new int[] { fAckState.fuPingSize };

                    boolean readret = Read(fAckState.fpPingBuffer, inset, pfuPingSize, pbBytesRemaining, bContinue);

                    fAckState.fuPingSize = pfuPingSize[0];

                    if (readret) {
                        fAckState.fpAckNotify.onAck(fAckState.fpContext, evtConnectAckRecv, fAckState.fpPingBuffer, null);
                        fAckState.fpPingBuffer = null;
                    }
                }
            } else if (fState.fStage == 1) {
                assert fpActive == null;

                if (fpActive != null) {
                    // big time screw up
                    fbHadError = true;
                    return null;
                }

                inset[0] = 0;
                bytesNeeded[0] = 1;

                Arrays.fill(fState.fControlData, (byte) 0);

                if (Read(fState.fControlData, inset, bytesNeeded, pbBytesRemaining, bContinue)) {
                    fState.fInset = 1;
                    fState.fStage = 2;
                    fState.fBytesNeeded = 0; // we'll see on next pass

                    // check if bytesNeeded should be 0, 1, 2
                    int streamId = (fState.fControlData[0] & STREAMID_MASK);
                    if (streamId == ID_2_BYTE) {
                        fState.fBytesNeeded = 1; // fields 1 byte
                    }
                    if (streamId == ID_3_BYTE) {
                        fState.fBytesNeeded = 2; // fields 2 bytes
                    }
                } // if read
            } else if (fState.fStage == 2) {
                inset[0] = fState.fInset;
                bytesNeeded[0] = fState.fBytesNeeded;

                boolean readret = Read(fState.fControlData, inset, bytesNeeded, pbBytesRemaining, bContinue);

                fState.fInset = inset[0];
                fState.fBytesNeeded = bytesNeeded[0];

                if (readret) {
                    // get the chunk stream id first
                    int streamId = (fState.fControlData[0] & STREAMID_MASK);

                    if (streamId == ID_2_BYTE || streamId == ID_3_BYTE) {
                        // note get third byte as unsigned
                        streamId = S2U(fState.fControlData[1]) + 64 + S2U(fState.fControlData[2]) * 256;
                    }

                    for (TChunkContext i = fpContexts; i != null; i = i.fpNext) {
                        if (i.fChunkStreamId == streamId) {
                            fpActive = i;
                            break;
                        }
                    }

                    if (fpActive == null) {
                        fpActive = new TChunkContext();
                        fpActive.fChunkStreamId = streamId;

                        // now insert this new active chunk at the head of the list
                        fpActive.fpNext = fpContexts;
                        fpContexts = fpActive;
                    }

                    // the control bits decide the header size
                    int controlType = fState.fControlData[0] & CONTROL_MASK;

                    fState.fInset = 0;
                    fState.fStage = 3;
                    fState.fBytesNeeded = fpActive.GetHeaderSize(controlType);

                    if (controlType == CONTROL_0) {
                        fpActive.fMsgTime = 0;
                    }
                } // if read
            } else if (fState.fStage == 3) {
                inset[0] = fState.fInset;
                bytesNeeded[0] = fState.fBytesNeeded;

                boolean readret = Read(fpActive.fHeader, inset, bytesNeeded, pbBytesRemaining, bContinue);

                fState.fInset = inset[0];
                fState.fBytesNeeded = bytesNeeded[0];

                if (readret) {
                    fState.fInset = 0;
                    fState.fStage = 4;

                    fState.fBytesNeeded = fpActive.HasExtendedTimestamp() ? 4 : 0;
                } // if read
            } else if (fState.fStage == 4) {
                inset[0] = fState.fInset;
                bytesNeeded[0] = fState.fBytesNeeded;

                boolean readret = Read(fpActive.fExtendedTimestamp, inset, bytesNeeded, pbBytesRemaining, bContinue);

                fState.fInset = inset[0];
                fState.fBytesNeeded = bytesNeeded[0];

                if (readret) {
                    // do we setup a new Tchunk context for a new stream ?

                    if (fpActive.fpMsg == null) {
                        int newMsgLen;

                        // allocate chunk stream context and start reading into it
                        fpActive.fpMsg = new TCMessage();

                        fpActive.fMsgTime += fpActive.GetMsgDelta();
                        fpActive.fMsgInset = 0;

                        fpActive.fpMsg.setMsgID(fpActive.GetMsgTypeId());
                        fpActive.fpMsg.setMsgTime(fpActive.fMsgTime);

                        fpActive.fpMsg.setStreamID(fpActive.GetMsgStreamId());

                        newMsgLen = fpActive.GetMsgLen();

                        if (newMsgLen > MAX_RTMP_MSG_LEN) {
                            fbHadError = true;
                            return null;
                        }

                        if (newMsgLen < RTMP_MSG_ALLOC_THRESHOLD) {
                            // if the message length falls within the allocation
                            // threshold, then preallocate the buffer to this size
                            fpActive.fpMsg.setSize(newMsgLen);
                        } else {
                            // otherwise, specify the message length in
                            // order to allocate buffer only when needed
                            fpActive.fpMsg.setSize(RTMP_MSG_ALLOC_THRESHOLD);
                            fpActive.fpMsg.setMsgLen(newMsgLen);

                        }

                    } // if newContext

                    fState.fStage = 5;

                    // decide how much data we need for this new data buffer

                    int messageBytesLeft = fpActive.GetMsgLen() - fpActive.fMsgInset;

                    // sanity check to make sure we are not having weird client behavior

                    if (messageBytesLeft < 0) {
                        // screw up !
                        fbHadError = true;
                        return null;
                    }

                    fState.fBytesNeeded = CoreMin(fState.fMaxChunkSize, messageBytesLeft);
                    fState.fInset = 0;
                } // if read

            } else // message data
            {
                // setup the max buffer size to read the amount of data needed
                if (fState.fStage != 0) {
                    int bufferByteSize = fpActive.fpMsg.getBufferSize();
                    int bufferSizeNeeded = fpActive.fMsgInset + fState.fBytesNeeded;

                    // extend the buffer up to the needed size

                    if (bufferByteSize < bufferSizeNeeded) {
                        int sizeToAlloc = CoreMax(bufferByteSize + bufferByteSize, bufferSizeNeeded);

                        sizeToAlloc = CoreMin(sizeToAlloc, fpActive.GetMsgLen());

                        if (!fpActive.fpMsg.reallocBuffer(sizeToAlloc)) {
                            // memory error
                            fbHadError = true;
                            return null;
                        }
                    }

                    inset[0] = fState.fInset;

                    bytesNeeded[0] = fState.fBytesNeeded;

                    boolean readret = Read(fpActive.fpMsg.getMsgBuffer(), fpActive.fMsgInset, inset, bytesNeeded,
                            pbBytesRemaining, bContinue);

                    fState.fInset = inset[0];

                    fState.fBytesNeeded = bytesNeeded[0];

                    if (readret) {
                        fpActive.fMsgInset += fState.fInset;

                        if (fpActive.fMsgInset == fpActive.GetMsgLen()) {
                            // the message is complete
                            if (fpActive.fChunkStreamId == ID_PROTOCOL_MSG) {
                                ApplyProtocolMsg(fpActive.fpMsg);
                            } else {
                                // don't reuse the object pass ownership to caller
                                retval = fpActive.fpMsg;
                            }

                            fpActive.fpMsg = null;
                        } // if size==len

                        fState.fStage = 1;
                        fpActive = null;
                    } // if read
                }
            }
        } // while

        return retval;
    }

    public void Reset() {
        fpActive = null;
        fpContexts = null;
        fState.fStage = 1;
    }

    public boolean HadError() {
        return fbHadError;
    }

    public TChunkInFlowCtl GetAckContext() {
        return fAckState;
    }

    public void TriggerAck() {
        TriggerAck(1);
    }

    public void TriggerAck(int uEvery) {
        if (fAckState.fboolEnableAck
                && (fAckState.fuInReadSeq - fAckState.fuLastAckSeq) > (fAckState.fuAckWindow >> uEvery)) {
            if (fAckState.fuInReadSeq > 0xefffffffL) {
                // if the sequence number is about to turn over,
                // start from the beginning

                fAckState.fuInReadSeq = fAckState.fuInReadSeq - fAckState.fuLastAckSeq;
                fAckState.fuLastAckSeq = fAckState.fuInReadSeq;
            }

            fAckState.fuLastAckSeq = fAckState.fuInReadSeq;
            TCMessage pMsg = new TCMessage();
            byte[] data = new byte[4];
            data[0] = (byte) (fAckState.fuLastAckSeq >> 24);
            data[1] = (byte) (fAckState.fuLastAckSeq >> 16);
            data[2] = (byte) (fAckState.fuLastAckSeq >> 8);
            data[3] = (byte) (fAckState.fuLastAckSeq);
            pMsg.write(data);

            // notify the event that the chunk stream ack os available
            fAckState.fpAckNotify.onAck(fAckState.fpContext, evtAckSend, pMsg, null);
        }
    }

    // //--------------------------------------------------------------------
    // // \brief read bytes of a chunk stream through the read callback;
    // // returns true once all needed bytes have been read
    // //--------------------------------------------------------------------
    private boolean Read(byte[] buffer, int[] pInset, int[] pBytesNeeded, boolean[] pbBytesRemaining,
            boolean[] pbContinue)
    {
        return Read(buffer, 0, pInset, pBytesNeeded, pbBytesRemaining, pbContinue);
    }

    private boolean Read(byte[] buffer, int offset, int[] pInset, int[] pBytesNeeded, boolean[] pbBytesRemaining,
            boolean[] pbContinue)
    {
        if (pBytesNeeded[0] != 0) {
            int bytesRead = fRead.doRead(fReadContext, buffer, pInset[0] + offset, pBytesNeeded[0], pbBytesRemaining);

            pBytesNeeded[0] -= bytesRead;
            pInset[0] += bytesRead;

            assert (pBytesNeeded[0] >= 0);

            if (pBytesNeeded[0] < 0) {
                // strange...
                fbHadError = true;
            }

            fAckState.fuInReadSeq += bytesRead;
        }

        pbContinue[0] = (pBytesNeeded[0] == 0);

        return pbContinue[0];
    }

    private void ApplyProtocolMsg(TCMessage pMsg)
    {
        switch (pMsg.getMsgID())
        {
            case PM_SETCHUNKSIZE: {
                byte[] msgBuffer = pMsg.getMsgBuffer();
                fState.fMaxChunkSize = Get4ByteInt(msgBuffer, 0);
                break;
            }
            case PM_ABORTMESSAGE: {
                // flush out the chunkstream with the same ID
                // the rest of the chunk shall be ignored

                byte[] msgBuffer = pMsg.getMsgBuffer();
                int chunkStreamId = Get4ByteInt(msgBuffer, 0);

                for (TChunkContext i = fpContexts; i != null; i = i.fpNext) {
                    if (i.fChunkStreamId == chunkStreamId) {
                        i.fpMsg = null;
                    }
                }

                break;
            }
            case PM_ACKCHUNK: {
                //evtAckRecv triggers onAck and passes the ack message as param
                fAckState.fpAckNotify.onAck(fAckState.fpContext, evtAckRecv, pMsg, null);

                break;
            }
            case PM_USERCTRL: {
                fAckState.fpAckNotify.onAck(fAckState.fpContext, evtUserCtrl, pMsg, null);

                break;
            }
            case PM_WINACKSIZE: {
                // window ack size
                byte[] msgBuffer = pMsg.getMsgBuffer();
                fAckState.fuAckWindow = Get4ByteInt(msgBuffer, 0);

                // fire the down stream bw event
                fAckState.fpAckNotify.onAck(fAckState.fpContext, evtDownStrmBW, new Long(fAckState.fuAckWindow), null);

                // trigger ack as necessary
                TriggerAck();
                break;
            }
            case PM_PEERBANDWIDTH: {
                // fire the up stream bw event to notify the upper layer
                fAckState.fpAckNotify.onAck(fAckState.fpContext, evtUpStrmBW, pMsg, null);

                break;
            }

            default: {
                // unknown protocol message
                assert (false);
                fbHadError = true;
                break;
            }
        }
    }

}
