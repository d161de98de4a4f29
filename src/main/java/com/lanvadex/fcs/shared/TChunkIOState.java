package com.lanvadex.fcs.shared;

public class TChunkIOState implements Globals {
    // this is the state of the message extraction state
    public static final int eInvalid = 0x00000000; // Initial stage, invalid
                                                    // value

    public static final int eControlByte = 0x00000001; // Waiting on control
                                                        // byte

    public static final int eControlData = 0x00000002; // Waiting on control
                                                        // data

    public static final int eHeader = 0x00000003; // Waiting on delta

    public static final int eExtendedTimeStamp = 0x00000004;

    public static final int eBody = 0x00000005; // Waiting on body

    public int fStage = eInvalid;

    public byte[] fControlData = { 0, 0, 0 };

    public int fInset = 0;

    public int fBytesNeeded = 0;

    public byte[] fProtocolMsg = null;

    public int fMaxChunkSize = 128;
}
