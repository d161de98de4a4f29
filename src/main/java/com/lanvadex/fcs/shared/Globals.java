/*
 * Shared protocol constants that implementing classes use by bare name: ChunkCommon implements the
 * interface and TCChunkInputStream inherits them through it. The reader relies on the version,
 * mask, id, size-limit, protocol-message and event values to parse chunk headers, bound message
 * sizes and tag its onAck calls.
 */
package com.lanvadex.fcs.shared;

public interface Globals
{
    //-----------------------------------------------------------------------------
    // configuration values
    //-----------------------------------------------------------------------------
    boolean ENABLE_CHUNK_ACK = true;
    boolean DYNAMIC_WINDOWING = true;
    /**
     * Size of one ping block: with fuPingSize 3072 the reader first reads 1536 bytes at inset 0
     * and times them, then sets fuPingSize to 1536 and reads a second block.
     */
    int DYN_ACK_PAYLOAD = 1536;

    //-----------------------------------------------------------------------------
    // misc values
    //-----------------------------------------------------------------------------
    int MIN_UPSTREAM_BW = 250000;
    int MIN_DOWNSTREAM_BW = 250000;
    int MIN_BANDWIDTH = 1000;
    int MAX_CHUNK_SIZE = 1024;
    int DEFAULT_MAX_CHUNK_SIZE = 128;
    //
    // adjustment to the message priority based on whether
    // it's a protocol message a message container an audio or video
    // message
    int PRIORITY_VIDEO = 1;
    int PRIORITY_AUDIO = 100;
    int PRIORITY_OTHER = 10;
    int PRIORITY_PROTOCOL = 1000;
    int SCHEDULING_WINDOW = 100;

    int ENCODING_AMF0 = 0;
    int ENCODING_AMF3 = 3;

    //-----------------------------------------------------------------------------
    // threads
    //-----------------------------------------------------------------------------
    String WORKER_THREADS = "FCSj_Worker";
    String IO_THREADS = "FCSj_IO";
    String PING_THREADS = "FCSj_Ping";
    //
    //-----------------------------------------------------------------------------
    // constraints
    //-----------------------------------------------------------------------------
    boolean TINCAN_SERVER = false;
    //
    // set the min / max for message length and allocation thresold
    int MAX_RTMP_MSG_LEN = 1024 * 1024 * 10;
    int DEFAULT_ACK_WINDOW = 1 * 1000;

    /**
     * A message shorter than 65536 bytes gets its full buffer at once; a longer one starts at this
     * size and grows by doubling, capped at the message length, so 100000 bytes grows to 100000,
     * not 131072.
     */
    int RTMP_MSG_ALLOC_THRESHOLD = 1024 * 64;

    // randomness multiplier
    int RANDOMNESS_MULTIPLIER = 12111221;
    // versions
    int CHUNK_STREAM_VERSION = 3;
    int CHUNK_STREAM_DYNAMIC_WINDOW_VERSION = 3;
    int CHUNK_STREAM_WINDOW_VERSION = 2;
    // charset
    String CHARSET = "UTF-8";
    //
    // used for masking out controls from chunk stream id
    int CONTROL_MASK = 0xc0;
    int STREAMID_MASK = 0x3f;

    // some defined id
    int ID_2_BYTE = 0;
    /**
     * Ids 0 and 1 mean one or two extra id bytes follow; the id becomes byte1 + 64 + byte2 * 256,
     * so a single extra byte of 10 gives 74.
     */
    int ID_3_BYTE = 1;
    int ID_PROTOCOL_MSG = 2;
    int ID_STREAM_BASE = 3;
    //
    int CONTROL_0 = 0;
    int CONTROL_1 = 64;
    int CONTROL_2 = 128;
    int CONTROL_3 = 192;

    //
    int MAX_3BYTE_INT = 16777215;
    //
    //--------------------------------------------------------------------
    // RTMP message ids
    //--------------------------------------------------------------------

    // protocol control messages
    int PM_SETCHUNKSIZE = 1;
    /**
     * Ids 1 to 6 are handled by ApplyProtocolMsg when they arrive on chunk stream 2; any other id
     * there sets the error flag.
     */
    int PM_ABORTMESSAGE = 2;
    int PM_ACKCHUNK = 3;
    int PM_USERCTRL = 4;
    int PM_WINACKSIZE = 5;
    int PM_PEERBANDWIDTH = 6;

    int kMsgCmd = 20;
    int kMsgCmdEx = 17;
    int kMsgSetBufferLen = 3;
    int kMsgStreamBegin = 0;
    int kMsgStreamEOF = 1;
    int kMsgStreamDry = 2;
    int kMsgStreamIsRecorded = 4;
    int kMsgStreamIsLive = 5;
    int kMsgUnknown = 0;
    int kMsgPingRequest = 6;
    int kMsgPingResponse = 7;
    int kMsgAudio = 8;
    int kMsgVideo = 9;
    int kMsgDataEx = 15;
    int kMsgContainerEx = 16;
    int kMsgData = 18;
    int kMsgContainer = 19;
    int kMsgMax = 21;
    // message slots
    int kMsgSlotAudio = 0;
    int kMsgSlotVideo = 1;
    int kMsgSlotOther = 2;
    int kMsgSlotSO = -1;
    int kMaxRPCArgs = 64;
    int kMaxMsgSlot = 3;

    // event macros are for internal event coding
    int kEventUse = 1;
    int kEventRelease = 2;
    int kEventRequestChange = 3;
    int kEventChange = 4;
    int kEventSuccess = 5;
    int kEventSendMsg = 6;
    int kEventStatus = 7;
    int kEventClear = 8;
    int kEventRemove = 9;
    int kEventRequestRemove = 10;
    int kEventUseSuccess = 11;
    int kEventEnd = 255;
    //
    int kTCTagSaveObject = 2;
    int kTCTagTailPath = 3;
    //
    // ack notification events
    int evtAckSend = 1;
    int evtAckRecv = 2;
    int evtDisableAck = 3;
    int evtSetAckWindow = 4;
    int evtUserCtrl = 5;
    int evtConnectReq = 6;
    int evtConnectAck = 7;
    int evtConnectAckRecv = 8;
    int evtUpStrmBW = 9;
    int evtDownStrmBW = 10;

    int kParserVersion = 3;

    int kParserUnsupportedVersion = 1;

}
