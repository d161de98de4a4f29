package com.lanvadex.fcs.shared;

import java.io.UnsupportedEncodingException;

/**
 * Post: TCDataParser is a byte array to parsing from.
 */
public class TCDataParser extends ChunkCommon
{
	/**
	 * Post: initializes the byte parser.
	 */
	public TCDataParser()
	{
		Init();
		_isStoring = true;
	}
	
	public TCDataParser(byte [] data, int dataLen)
	{
		Init();
		_buf = data;
		_size = dataLen;
	}
	
    /////////////////// Tag collation system /////////////////

	/**
	 * Post: signals the beginning of add a tag.
	 * @param code	Used to set _tagCode.
	 * @param isBig	Used to set _tagIsBig.
	 */
	public void StartTag(int code, boolean isBig)
	{
		assert(_tagCode == 0);
		assert(_isStoring);
		_tagCode = code;
		_tagPos = _len;
		_tagIsBig = isBig;
		PutWord(0);
		if (isBig) {
			PutDWord(0);
		}
	}

	/**
	 * Post: marks one finished tag.
	 */
	public void FinishTag()
	{
		assert(_isStoring);
		int pos = _len;
		int iTagLen = pos-_tagPos-(_tagIsBig ? 6 : 2);
		assert(iTagLen >= 0);
		_len = _tagPos;
		if (_tagIsBig) {
			PutWord((_tagCode << 6) | 0x3f);
			PutDWord(iTagLen);
		} else {
			assert(iTagLen < 0x3f);
			PutWord((_tagCode << 6) | iTagLen);
		}
		_len = pos;
		_tagCode = 0;
	}

	/**
	 * Used to parse the next tag starting at the current position.
	 * Post: 
	 * 		1) tagLen is set with the tag length
	 * 		2) current position is left pointing to the first byte of the tag's data.
	 * @param tagLen
	 * @return	The tag or -1 if there are insufficient bytes left to read the complete tag.
	 */
	public int GetTag(int [] tagLen)
	{
		int iTagCode = GetWord() & 0xffff;
		if (_underFlow) {
			return -1;
		}
		tagLen[0] = iTagCode & 0x3f;
		if (tagLen[0] == 0x3f) {
			tagLen[0] = GetDWord();
			if (_underFlow) {
				return -1;
			}
		}
		return iTagCode >> 6;
	}

    /////////////////// Low level serialization ///////////////
	
	/**
	 * Not all of the bytes in the array are valid.
	 * @return the byte array that is being used to store the serialized data 
	 */
	public byte [] GetBuf()
	{
		return _buf;
	}
	
	public int GetPos()
	{
		return _len;
	}

	/**
	 * @return the size of the byte array that is being used to store the serialized data 
	 */
	public int GetSize()
	{
		return _size;
	}

	public void SetPos(int pos)
	{
		_len = pos;
	}

	public void PutByte(byte b)
	{
		assert(_isStoring);
		if (CheckBufferSize(1)) {
			_buf[_len++] = b;
		}
	}

	public byte GetByte()
	{
		assert(!_isStoring);
		assert(_len < _size);
		if (_len >= _size) {
			_underFlow = true;
			_len++;
			return 0;
		}
		return _buf[_len++];
	}
	
	public void PutDouble(double d)
	{
		assert(_isStoring);
		if (CheckBufferSize(8)) {
			long bits = Double.doubleToRawLongBits(d);
			PutDWord((int)(bits >> 32));
			PutDWord((int)bits);
		}
	}
	
	public double GetDouble()
	{
		assert(!_isStoring);
		assert(_len + 8 <= _size);
		if (_len + 8 > _size) {
			_underFlow = true;
			_len += 8;
			return 0;
		}
		long bits = 0;
		bits |= ((long)GetDWord() << 32);
		bits |= (((long)GetDWord()) & 0xFFFFFFFFL);
		return Double.longBitsToDouble(bits);
	}

	public void PutWord(int d)
	{
		assert(_isStoring);
		if (CheckBufferSize(2)) {
			_buf[_len++] = (byte)(0xff&(d >> 8)); 
			_buf[_len++] = (byte)(0xff&d); 
		}
	}

	public int GetWord()
	{
		assert(!_isStoring);
		assert(_len + 2 <= _size);
		if (_len + 2 > _size) {
			_underFlow = true;
			_len += 2;
			return 0;
		}
		int result = (_buf[_len++] << 8) & 0xFF00;
		result |= (_buf[_len++] & 0xff);
		return result;
	}

	public void PutDWord(int d)
	{
		assert(_isStoring);
		if (CheckBufferSize(4)) {
			_buf[_len++] = (byte)(d >> 24); 
			_buf[_len++] = (byte)(d >> 16); 
			_buf[_len++] = (byte)(d >> 8); 
			_buf[_len++] = (byte)d; 
		}
	}

	public int GetDWord()
	{
		assert(!_isStoring);
		assert(_len + 4 <= _size);
		if (_len + 4 > _size) {
			_underFlow = true;
			_len += 4;
			return 0;
		}
		int result = (_buf[_len++] << 24) & 0xFF000000;
		result |= (_buf[_len++] << 16) & 0xFF0000;
		result |= (_buf[_len++] << 8) & 0xFF00;
		result |= (_buf[_len++] & 0xff);
		return result;
	}
	
	public void PutString(String string)
	{
		PutString(string, kStringType);
	}
	
	public void PutString(String string, int type)
	{
		try {
			assert(_isStoring);
			byte [] sbytes = string.getBytes("UTF-8");
			final int count = sbytes.length;
			assert(type != kStringType || count <= 65535);
			if (type == kLongStringType) {
				if (CheckBufferSize(count + 4)) {
					PutDWord(count);
					System.arraycopy(sbytes, 0, _buf, _len, count);
					_len += count;
				}
			} else if (type == kStringType) {
				if (CheckBufferSize(count + 2)) {
					PutWord(count);
					System.arraycopy(sbytes, 0, _buf, _len, count);
					_len += count;
				}
			} else {
				assert(false);
			}
		} catch (UnsupportedEncodingException uex) {
			uex.printStackTrace();
			assert(false);
		}
	}

	public String GetString()
	{
		return GetString(kStringType);
	}
	
	public String GetString(int type)
	{
		assert(!_isStoring);
		int count = (type == kStringType) ? GetWord() : GetDWord();
		assert(_len + count <= _size);
		// A long string's length with the high bit set is past any buffer.
		if (count < 0 || _len + count > _size) {
			_underFlow = true;
			_len = count < 0 ? _size : _len + count;
			return "";
		}
		try {
			return new String(_buf, _len, count, "UTF-8");
		} catch (UnsupportedEncodingException uex) {
			uex.printStackTrace();
			assert(false);
			return null;
		} finally {
			_len += count;
		}
	}

	public boolean SkipString()
	{
		return SkipString(kStringType);
	}
	
	public boolean SkipString(int type)
	{
		assert(!_isStoring);
		int count = (type == kStringType) ? GetWord() : GetDWord();
		assert(_len + count <= _size);
		if (count < 0 || _len + count > _size) {
			_underFlow = true;
			_len = count < 0 ? _size : _len + count;
			return false;
		}
		_len += count;
		return true;
	}

	public void PutData(byte [] data, int count)
	{
		assert(_isStoring);
		if (CheckBufferSize(count)) {
			System.arraycopy(data, 0, _buf, _len, count);
			_len += count;
		}
	}

	public byte [] GetData(int count)
	{
		assert(!_isStoring);
		assert(_len + count <= _size);
		if (_len + count > _size) {
			_underFlow = true;
			_len += count;
			return null;
		}
		byte [] bytes = new byte[count]; 
		System.arraycopy(_buf, _len, bytes, 0, count);
		_len += count;
		return bytes;
	}

	private boolean CheckBufferSize(int requestSize)
	{
		assert(_isStoring);
		requestSize += _len;
		if (requestSize > _size) {
			int newSize = _size;
			if (_size > 64*1024) {
				newSize += 64*1024;
			} else {
				newSize *= 2;
			}
			if (newSize < 0x100) {
				newSize = 0x100;
			}
			if (newSize < requestSize) {
				newSize = requestSize + 0x400;
			}
			byte [] newBuf = new byte[newSize];
			if (_buf != null) {
				System.arraycopy(_buf, 0 , newBuf, 0, _len);
			}
			_buf = newBuf;
			_size = newSize;
		}
		return true;
	}
	
	private void Init()
	{
	}
	
	////////////////// Data members /////////////////////
	
	private byte [] _buf = null;
	private int _len = 0;
	private int _size = 0;
	
	private int _tagCode = 0;
	private int _tagPos = 0;
	private boolean _tagIsBig = false;
	protected boolean _underFlow = false;
	protected boolean _isStoring = false;
	
    public static final int kNumberType = 0x00;
    public static final int kBooleanType = 0x01;
    public static final int kStringType = 0x02;
    public static final int kObjectType = 0x03;
    public static final int kMovieClipType = 0x04;
    public static final int kNullType = 0x05;
    public static final int kUndefinedType = 0x06;

    public static final int kReferenceType = 0x07;
    public static final int kArrayType = 0x08; 
    public static final int kObjectEndType = 0x09;
    public static final int kStrictArrayType = 0x0A; /* Indexed array */
    public static final int kDateType = 0x0B; 
    public static final int kLongStringType = 0x0C;

    public static final int kUnsupportedType = 0x0D;
    public static final int kRecordSetType = 0x0E;
    public static final int kXMLType = 0x0F;
    public static final int kTypedObjectType = 0x10;
    public static final int kAvmPlusObjectType = 0x11;

}
