/*
 * Keeps the state of one chunk stream: a link to the next context, a callback for fetching
 * outgoing messages, scheduling counters, and an 11-byte chunk header with a 4-byte extended
 * timestamp. SetCallbacks must run before GetNextMessage, which pulls each message through that
 * callback. When the callback returns null, a flag is set under the object's lock;
 * WasEmptyOnRequest reads it and ResetEmptyOnRequest clears it. The header accessors read and
 * write fields at fixed offsets in fHeader.
 */
package com.lanvadex.fcs.shared;

import java.util.Arrays;

public class TChunkContext extends ChunkCommon {
    TChunkContext fpNext = null;

    TGetMsgProc fGetMsg = null;

    Object fGetMsgContext = null;

    int fQueueID = 0;

    int fPriority = 1;

    int fCount = 0;

    boolean fbEmpty = false;

    boolean fbUnregister = false;

    boolean fbWasEmptyOnRequest = false;

    TCMessage fpMsg = null;

    int fOutStreamId = 0;

    long fOutMsgTime = 0;

    int fMsgInset = 0;

    int fChunkStreamId = 0;

    long fMsgTime = 0;

    byte[] fHeader = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    byte[] fExtendedTimestamp = { 0, 0, 0, 0 };

    public void Release() {

    }

    public void SetCallbacks(TGetMsgProc getMsg, Object context) {
        fGetMsg = getMsg;
        fGetMsgContext = context;
    }

    public TCMessage GetNextMessage() {
        int[] fOutStreamIdReturn = new int[] { fOutStreamId };
        long[] fOutMsgTimeReturn = new long[] { fOutMsgTime };
        // The stream id and time go in as one-element arrays, so the callback can replace them;
        // the new values are copied back into the fields afterwards.
        TCMessage result = fGetMsg.getMessage(fGetMsgContext, fQueueID,
                fOutStreamIdReturn, fOutMsgTimeReturn);
        fOutStreamId = fOutStreamIdReturn[0];
        fOutMsgTime = fOutMsgTimeReturn[0];

        if (result == null) {
            synchronized (this) {
                fbWasEmptyOnRequest = true;
            }
        }

        return result;
    }

    public float ScheduleStatus(int priorityTotal) {
        // Divides the message count by this context's share of the total priority. For example,
        // fCount 10, fPriority 1 and priorityTotal 4 give 10 / 0.25 = 40.
        return fCount / ((float) fPriority / priorityTotal);
    }

    public synchronized void ResetEmptyOnRequest() {
        fbWasEmptyOnRequest = false;
    }

    public synchronized boolean WasEmptyOnRequest() {
        return fbWasEmptyOnRequest;
    }

    public boolean HasExtendedTimestamp() {
        // A delta field at offset 0 equal to MAX_3BYTE_INT marks that the real delta is held in
        // fExtendedTimestamp.
        return Get3ByteInt(fHeader, 0) == MAX_3BYTE_INT;
    }

    /**
     * Any control type outside the four listed yields a size of 0.
     */
    int GetHeaderSize(int controlType) {
        int size = 0;
        switch (controlType) {
        case CONTROL_0:
            size = 11;
            break;
        case CONTROL_1:
            size = 7;
            break;
        case CONTROL_2:
            size = 3;
            break;
        case CONTROL_3:
            size = 0;
            break;
        }
        return size;
    }

    int GetMsgDelta() {
        int delta = Get3ByteInt(fHeader, 0);
        if (delta == MAX_3BYTE_INT) {
            // Rebuilds the extended delta from four bytes, most significant byte first.
            delta = ((fExtendedTimestamp[0] << 24) & 0xff000000)
                    | ((fExtendedTimestamp[1] << 16) & 0xff0000)
                    | ((fExtendedTimestamp[2] << 8) & 0xff00)
                    | ((fExtendedTimestamp[3] << 0) & 0xff);
        }
        return delta;
    }

    int GetMsgLen() {
        return Get3ByteInt(fHeader, 3);
    }

    byte GetMsgTypeId() {
        return fHeader[6];
    }

    int GetMsgStreamId() {
        // The stream id is stored least significant byte first, unlike the other header fields.
        return ((fHeader[7] << 0) & 0xff)
                | ((fHeader[8] << 8) & 0xff00)
                | ((fHeader[9] << 16) & 0xff0000) | ((fHeader[10] << 24) & 0xff000000);
    }

    void SetMsgDelta(int delta) {
        // The extended bytes are zeroed so a stale large delta cannot linger after a small one is
        // set.
        if (delta < MAX_3BYTE_INT) {
            Set3ByteInt(fHeader, 0, delta);
            Arrays.fill(fExtendedTimestamp, (byte) 0);
        } else {
            Set3ByteInt(fHeader, 0, MAX_3BYTE_INT);
            fExtendedTimestamp[0] = (byte) (delta >> 24);
            fExtendedTimestamp[1] = (byte) (delta >> 16);
            fExtendedTimestamp[2] = (byte) (delta >> 8);
            fExtendedTimestamp[3] = (byte) (delta);
        }
    }

    void SetMsgLen(int len) {
        Set3ByteInt(fHeader, 3, len);
    }

    void SetMsgTypeId(byte typeId) {
        fHeader[6] = typeId;
    }

    void SetMsgStreamId(int streamId) {
        fHeader[7] = (byte) (streamId >> 0);
        fHeader[8] = (byte) (streamId >> 8);
        fHeader[9] = (byte) (streamId >> 16);
        fHeader[10] = (byte) (streamId >> 24);
    }
}
