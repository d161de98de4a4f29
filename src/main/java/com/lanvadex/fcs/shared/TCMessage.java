package com.lanvadex.fcs.shared;

import com.lanvadex.fcs.common.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The TCMessage represents a raw RTMP data package.
 * 
 * All primitive data types are transfered into big-endian sequence. And all
 * primitive data types are represented using a number of unsiged bytes to allow
 * using them in expression.
 * 
 */
public class TCMessage extends ChunkCommon implements Message, Cloneable {
    public static final int BUF_ALLOC_LEN = 1024;
    
    /** The typical RTMPT header len. Only payload len is changable */
    public final static int HDR_LENGTH = 11;
    
    private byte[] _header = new byte[HDR_LENGTH]; // Header including the
    //  control byte (type)
    private byte[] _data = new byte[0];

    public TCMessage() {

    }

    public TCMessage(int initialSize) {
        _data = new byte[initialSize <= 0 ? 0 : initialSize];
    }

    public TCMessage(int msgID, long time, byte[] data) {
        setMsgID(msgID);
        setMsgTime(time);
        setMsgLen(data.length);
        _data = data;
    }
    
    @Override
    public int getType() {
        return getMsgID();
    }

    @Override
    public double getTime() {
        return getMsgTime() / 1000.0;
    }

    @Override
    public byte[] getData() {
        return getMsgBuffer();
    }

    @Override
    public void setType(int type) {
        setMsgID(type);
    }

    @Override
    public void setTime(double time) {
        setMsgTime((long) (time * 1000));
    }

    @Override
    public void setData(byte[] data) {
        
    }
    
    /**
     * Gets the message ID from the message header.
     */
    public byte getMsgID() {
        return _header[0];
    }

    /**
     * Gets the message length (uncompressed) from the RTMP stream header.
     */
    public int getMsgLen() {
        return getMsgLen(_header);
    }

    public static int getMsgLen(byte[] header) {
        return ((header[1] << 16) & 0xff0000) | 
        		((header[2] << 8) & 0xff00) |
        		((header[3]) & 0xff);
    }

    /**
     * Gets the message timestamp from the RTMP stream header.
     */
    public long getMsgTime() {
        return getMsgTime(_header);
    }
    
    public static long getMsgTime(byte[] header) {
        return ((header[7] << 24) & 0xFF000000) | 
        		((header[4] << 16) & 0xff0000) |
        		((header[5] << 8) & 0xff00) | 
        		(header[6] & 0xff);
    }

    /**
     * Gets the message stream ID from the RTMP stream header.
     */
    public int getStreamID() {
        return ((_header[8] << 16) & 0xff0000) | ((_header[9] << 8) & 0xff00)
                | _header[10] & 0xff;
    }

    public void setMsgID(int iMsg) {
        _header[0] = (byte) iMsg;
    }

    public void setMsgLen(int uSize) {
        _header[1] = (byte) (uSize >> 16);
        _header[2] = (byte) (uSize >> 8);
        _header[3] = (byte) (uSize);
    }

    public void setMsgTime(long uTime) {
        _header[7] = (byte) ((uTime >> 24) & 0xFF);
        _header[4] = (byte) ((uTime >> 16) & 0xFF);
        _header[5] = (byte) ((uTime >> 8) & 0xFF);
        _header[6] = (byte) (uTime & 0xFF);
    }

    public void setStreamID(int uStreamID) {
        _header[8] = (byte) (uStreamID >> 16);
        _header[9] = (byte) (uStreamID >> 8);
        _header[10] = (byte) uStreamID;
    }

    public int getMsgSlot() {
        int id = getMsgID();
        return (id == kMsgVideo ? kMsgSlotVideo : ((id == kMsgAudio) ? kMsgSlotAudio : kMsgSlotOther));
    }

    /**
     * Get the message header. The message header is the header starting with a
     * message type. There is a standard RTMP header, where a RTMP chunk header
     * can be derived from.
     */
    public byte[] getMsgHdr() {
        return _header;
    }

    /**
     * The length of the header. This is a constant 11 bytes value
     */
    public int getHdrLen() {
        return HDR_LENGTH;
    }

    /**
     * Get the message buffer for serialization This can be used to get the
     * associated message buffer if the message object is used for server for
     * passing around data.
     */
    public byte[] getMsgBuffer() {
        return _data;
    }

    /**
     * Set the size of the message data. The current buffer will be extended
     * automatically
     * 
     * @param s
     *            The size of the message data.
     */
    public boolean setSize(int s) {
        if (_data.length < s && !reallocBuffer(s))
            return false;
        setMsgLen(s);
        return true;
    }

    public boolean write(byte[] bytes) {
        return write(bytes, 0, bytes.length);
    }

    public boolean write(byte[] bytes, int length) {
        return write(bytes, 0, length);
    }

    public boolean write(byte[] bytes, int offset, int length) {
        if (!setSize(getMsgLen() + length))
            return false;
        System.arraycopy(bytes, offset, _data, getMsgLen() - length, length);
        return true;
    }

    /**
     * Helper method for writing out a string into the buffer as UTF-8.
     * 
     * @param s
     *            The string of type String.
     */
    public void writeString(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            write(b);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }
	/**
	* URL-encodes the string before writing it into the buffer.
	* @param s 
	*/
	public void encodeString(String s) {
	    try {
			String es = URLEncoder.encode(s, "UTF-8"); 
			writeString(es);
	    } catch(UnsupportedEncodingException uee) {
	        throw new RuntimeException(uee);
	    }
	}

    /**
     * Appends the zero character unless the message already ends with one.
     */
    public void terminateString() {
        if (getMsgLen() > 0 && _data[getMsgLen() - 1] != 0)
            // String never null terminated
            write(new byte[] { 0 });
    }

    public boolean reallocBuffer(int uSize) {
        byte[] d = new byte[uSize];
        System.arraycopy(_data, 0, d, 0, d.length < _data.length ? d.length
                : _data.length);
        _data = d;
        return true;
    }
    
    /**
     * Get the size of the buffer for associated message data.
     */
    public int getBufferSize() {
        return _data != null ? _data.length : 0;
    }

    /**
     * Clear the header and reset with all zeros
     * 
     */
    public void clearHeader() {
        Arrays.fill(_header, (byte) 0);
    }

    /**
     * Copy the header from RTMP stream
     * 
     * @param header The header to be copied.
     */
    public void copyHeader(byte[] header) {
        System.arraycopy(header, 0, _header, 0, header.length);
    }
}
