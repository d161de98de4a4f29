/*
 * Client side of a message-based media connection carried over a non-blocking socket channel,
 * either plain or SSL. connect builds a "connect" command as the first message of stream 0,
 * creates the channel and hands this transport to a Connector, whose selector calls register,
 * onSelection and onInterestOps. onSelection clears read or write interest and queues
 * Reader/Writer (or the SSL variants) on thread pools. readBuffer feeds _inbuf to the chunk input
 * stream through doRead and dispatches each message by stream id. writeBuffer drives the chunk
 * output stream, which pulls messages from Stream.getMessage and fills _outbuf through doWrite. A
 * close requested during a read or write is deferred and finished when that read or write ends.
 */
package com.lanvadex.fcs.common;

import com.lanvadex.fcs.client.Version;
import com.lanvadex.fcs.shared.ChunkCommon;
import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TAckProc;
import com.lanvadex.fcs.shared.TCChunkInputStream;
import com.lanvadex.fcs.shared.TCChunkOutputStream;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.shared.TChunkContext;
import com.lanvadex.fcs.shared.TGetMsgProc;
import com.lanvadex.fcs.shared.TReadProc;
import com.lanvadex.fcs.shared.TWriteProc;
import com.lanvadex.fcs.util.BaseSocketChannel;
import com.lanvadex.fcs.util.Connector;
import com.lanvadex.fcs.util.SSLSocketChannel;
import com.lanvadex.fcs.util.SSLSocketChannelManager;
import com.lanvadex.fcs.util.SimpleSocketChannel;
import com.lanvadex.fcs.util.SimpleSocketChannelManager;
import com.lanvadex.fcs.util.ThreadPool;
import com.lanvadex.fcs.util.Transport;
import com.lanvadex.fcs.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpTransport
  implements Transport, TAckProc, TReadProc, TWriteProc, Globals, Version
{
  public static final String FLASH_VERSION = "FCSj/1.13";
  
  /**
   * Number of failed connect checks that onSelectorConnectFail tolerates silently while the
   * channel still reports a pending connection.
   */
  static final int MAX_FINISH_ATTEMPTS = 8;
  /**
   * Shared by all instances and set by the first constructor that finds it null.
   */
  private static Logger _log = null;
  /**
   * Key of the command stream (stream 0) in _streams.
   */
  static final Integer ZERO_ID = new Integer(0);
  
  Connector _connector = Connector.getDefault();
  /**
   * Runs Reader and Writer for plain channels. _tpool runs the jobs queued through addTask, and
   * _ssliopool runs SSLReader and SSLWriter.
   */
  ThreadPool _iopool = ThreadPool.get(IO_THREADS);
  ThreadPool _tpool = ThreadPool.get(WORKER_THREADS);
  
  ThreadPool _ssliopool = ThreadPool.get("FCSj_SSL_IO");
  
  /**
   * Held by SSLReader and SSLWriter so that SSL reading and SSL writing never run at the same
   * time.
   */
  Object _sslReadWriteMutex = new Object();
  
  /**
   * Stays in write mode between reads: readBuffer flips it for parsing and compacts it afterwards,
   * so partly consumed chunk bytes carry over to the next read.
   */
  ByteBuffer _inbuf = ByteBuffer.allocateDirect(4096);
  /**
   * Filled by doWrite and flipped only for the channel write, then compacted back, so unsent bytes
   * stay at its front.
   */
  ByteBuffer _outbuf = ByteBuffer.allocateDirect(4096);
  
  BaseSocketChannel _channel = null;
  
  SelectionKey _selkey = null;
  
  /**
   * Pending interest bits, OR-ed into the selection key by onInterestOps and then reset to 0.
   */
  int _interestOps = 0;
  
  int _numFinishAttempts = 0;
  TCChunkInputStream _inchunks = null;
  TCChunkOutputStream _outchunks = null;
  String _type = null;
  
  /**
   * Only cleared here, by abort and close. While it is false, Stream.getMessage releases nothing
   * but a stream's first message.
   */
  boolean _connected = false;
  
  /**
   * Set by close, or by writeBuffer on an error. Once set, new read and write tasks are refused
   * and the finally blocks retry close.
   */
  boolean _closing = false;
  boolean _closed = false;
  
  /**
   * While _reading or _writing is true, close only marks _closing and returns without finishing.
   */
  boolean _reading = false;
  
  boolean _writing = false;
  
  Reader _reader = new Reader();
  Writer _writer = new Writer();
  
  SSLReader _sslReader = new SSLReader();
  SSLWriter _sslWriter = new SSLWriter();
  
  Stream _stream0 = null;
  /**
   * Maps stream id to stream. An incoming message whose id is not in this map is logged and
   * dropped.
   */
  Map<Integer, Stream> _streams = new HashMap();
  
  /**
   * Streams created by createStream, keyed by the transaction id of their createStream command.
   */
  Map<Integer, Stream> _pendingStreams = new HashMap();
  
  Util.URI _uri = null;
  
  int _objectEncoding = 0;
  
  /**
   * FIFO of jobs that SynchronizedJobRunner runs one at a time on _tpool.
   */
  List<Runnable> _jobList = new LinkedList();
  
  /**
   * Wires this transport as the read, write and ack callback of both chunk streams. Without this,
   * the chunk streams could not reach _inbuf, _outbuf or onAck.
   */
  public RtmpTransport()
  {
    if (_log == null) {
      _log = LoggerFactory.getLogger(RtmpTransport.class);
    }
    _inchunks = new TCChunkInputStream();
    _inchunks.SetCallbacks(this, this);
    _inchunks.GetAckContext().SetCallbacks(this, this);
    _outchunks = new TCChunkOutputStream();
    _outchunks.SetCallbacks(this, this);
  }
  
  /**
   * Same wiring as the no-argument constructor. The given type replaces "nonprivate" in the
   * connect command.
   */
  public RtmpTransport(String type)
  {
    if (_log == null) {
      _log = LoggerFactory.getLogger(RtmpTransport.class);
    }
    _inchunks = new TCChunkInputStream();
    _inchunks.SetCallbacks(this, this);
    _inchunks.GetAckContext().SetCallbacks(this, this);
    _outchunks = new TCChunkOutputStream();
    _outchunks.SetCallbacks(this, this);
    
    _type = type;
  }
  
  /**
   * Mutates the given uri: a negative port becomes 443 for SSL or 1935 otherwise, and a null host
   * becomes "localhost". args must not be null, because every element is appended as a user
   * argument. Host resolution happens on the calling thread, but the socket connect finishes later
   * on the Connector's selector, so the returned stream 0 is not yet connected.
   */
  public Stream connect(Util.URI uri, int audioProps, int videoProps, int objectEncoding, Object[] args, MessageDispatcher md)
    throws Exception
  {
    if (uri.port < 0) {
      if (uri.isSSL) {
        uri.port = 443;
      } else {
        uri.port = 1935;
      }
    }
    if (uri.host == null) {
      uri.host = "localhost";
    }
    _objectEncoding = objectEncoding;
    
    TCCommand response = new TCCommand(_objectEncoding);
    response.setMethodName("connect");
    response.setTrxID(new Integer(1));
    response.setResponseData("app", uri.app);
    response.setResponseData("tcUrl", uri.toString());
    response.setResponseData("flashVer", FLASH_VERSION);
    response.setResponseData("swfUrl", uri.toString());
    response.setResponseData("objectEncoding", new Integer(objectEncoding));
    if (_type == null) {
      response.setResponseData("type", "nonprivate");
    } else {
      response.setResponseData("type", _type);
    }
    if (audioProps != 0) {
      response.setResponseData("audioCodecs", new Integer(audioProps));
    }
    if (videoProps != 0) {
      response.setResponseData("videoCodecs", new Integer(videoProps));
    }
    for (int i = 0; i < args.length; i++) {
      response.setUserArg(args[i]);
    }
    // The connect command becomes stream 0's first message, sent before any queued command. Stream
    // 0 has id 0, the commands mode and transaction id 1.
    _stream0 = new Stream(md, response.getCommandResponse());
    // Stream 0 holds the connect command as its first message, so it is sent before any command
    // queued on this stream.
    _stream0._id = ZERO_ID;
    _stream0._mode = Stream.MODE_COMMANDS;
    // Registers the "other" chunk slot now, so the chunk output stream can ask stream 0 for its
    // first message right away.
    _stream0.createDataContext();
    _streams.put(ZERO_ID, _stream0);
    _uri = uri;
    
    InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(uri.host), uri.port);
    
    _log.info(Thread.currentThread() + " Connecting to " + address + "( " + uri.host + ", " + uri.port + ")");
    if (_uri.isSSL)
    {
      _channel = SSLSocketChannelManager.getInstance().createChannel(this, address);
    }
    else
    {
      _channel = SimpleSocketChannelManager.getInstance().createChannel(this, address);
    }
    // From here the Connector owns selection; register and onSelection are driven from its thread.
    _connector.add(this);
    
    return _stream0;
  }
  
  /**
   * Returns null if connect has not run or detach has cleared stream 0. Otherwise it takes the
   * next transaction id from stream 0's dispatcher, parks the new stream under that id in
   * _pendingStreams and queues a "createStream" command carrying the same id.
   */
  public Stream createStream(MessageDispatcher md)
  {
    Stream s0 = _stream0;
    
    Stream s = s0 == null ? null : new Stream(md);
    if (s0 != null)
    {
      Integer trxId = s0._md.getNextTrxId();
      
      _pendingStreams.put(trxId, s);
      
      TCCommand cmdCreate = new TCCommand(_objectEncoding);
      cmdCreate.setMethodName("createStream");
      cmdCreate.setTrxID(trxId);
      
      queueCommandMessage(cmdCreate.getCommandResponse());
    }
    
    return s;
  }
  
  public Util.URI getURI()
  {
    return _uri;
  }
  
  public boolean isConnected()
  {
    return _connected;
  }
  
  /**
   * Unlike close, this ignores an ongoing read or write and does not remove the transport from the
   * Connector. The finally block marks it closed even if the dispatch or detach throws, so it runs
   * at most once.
   */
  public synchronized void abort()
  {
    if (!_closed)
    {
      _connected = false;
      _log.info("Connection Aborted Abnormally");
      try
      {
        Stream s0 = _stream0;
        if (s0 != null) {
          s0._md.dispatch(new StatusInfo("status", "NetConnection.Connect.Closed", "FCSj connector shutdown abnormally!", null));
        }
        detach();
      }
      finally
      {
        _closed = true;
      }
    }
  }
  
  /**
   * Guarded by _closed, so it takes effect once. If a read or write is in progress, it leaves
   * _closing set and returns without marking _closed. The finally blocks of readBuffer,
   * writeBuffer and the SSL tasks then call close again once their flag is cleared.
   */
  public synchronized void close()
  {
    if (_log.isDebugEnabled())
    {
      StackTraceElement[] stackTraceList = Thread.currentThread().getStackTrace();
      StringBuilder stackTraceBuilder = new StringBuilder();
      for (StackTraceElement stackTrace : stackTraceList) {
        stackTraceBuilder.append(stackTrace.toString());
      }
      _log.debug("Close called with following tack trace:" + stackTraceBuilder.toString());
    }
    if (!_closed)
    {
      _connected = false;
      _closing = true;
      if ((_reading) || (_writing))
      {
        _log.info("Attempt to close connection while still reading or writing. URI: " + _uri + " R: " + 
          _reading + " W: " + 
          _writing);
        
        return;
      }
      try
      {
        // The Connector is told to drop this transport before listeners hear Connect.Closed and
        // before the streams are cleared.
        _connector.remove(this);
        Stream s0 = _stream0;
        if (s0 != null) {
          s0._md.dispatch(new StatusInfo("status", "NetConnection.Connect.Closed", null, null));
        }
        detach();
      }
      finally
      {
        _closed = true;
      }
    }
  }
  
  /**
   * Clearing _streams makes later incoming messages count as unknown streams. Clearing _stream0
   * makes createStream return null and makes queueCommandMessage drop its message.
   */
  public void detach()
  {
    _numFinishAttempts = 0;
    _streams.clear();
    _stream0 = null;
  }
  
  public void register(Selector selector)
  {
    try
    {
      // The key's attachment is this transport, which onSelection casts back to Transport.
      _selkey = _channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT, this);
    }
    catch (ClosedChannelException ccx)
    {
      ccx.printStackTrace();
    }
  }
  
  /**
   * Cancels the key before closing the channel. Both fields are nulled, so readBuffer and
   * writeBuffer return early afterwards.
   */
  public synchronized void unregister(Selector selector)
  {
    if (_selkey != null) {
      _selkey.cancel();
    }
    _selkey = null;
    try
    {
      if (_channel != null) {
        _channel.close();
      }
      _channel = null;
    }
    catch (IOException iox)
    {
      iox.printStackTrace();
    }
  }
  
  /**
   * Only records the bits and asks the Connector to apply them. The key itself is changed in
   * onInterestOps, presumably on the selector's thread.
   */
  public synchronized void addInterestOps(int ops)
  {
    _interestOps |= ops;
    _connector.setInterestOps(this);
  }
  
  /**
   * ORs the pending bits into the key and never removes any. For example, a key at OP_READ with
   * OP_WRITE pending becomes OP_READ|OP_WRITE. The pending bits are reset even if the key is gone
   * or invalid, which drops them.
   */
  public synchronized void onInterestOps()
  {
    if ((_selkey != null) && (_selkey.isValid())) {
      _selkey.interestOps(_selkey.interestOps() | _interestOps);
    }
    _interestOps = 0;
  }
  
  /**
   * Replaces the pending bits instead of adding to them.
   */
  public synchronized void setInterestOps(int ops)
  {
    _interestOps = ops;
  }
  
  public synchronized int getInterestOps()
  {
    return _interestOps;
  }
  
  public void onChannelConnection()
  {
    try
    {
      _channel.initialization();
    }
    catch (IOException iox)
    {
      _log.debug("cannot initialize", iox);
    }
  }
  
  /**
   * With a connectable key, a successful finishConnect initialises the channel and returns. A
   * false result or an exception reports the failure and then falls through to the connection
   * check below, which closes the transport if the channel is still not connected. Read and write
   * readiness are handled independently, so a single call can queue both tasks.
   */
  public synchronized void onSelection(SelectionKey sk)
  {
    if (!_closed)
    {
      Stream s0 = _stream0;
      MessageDispatcher dispatcher = null;
      if (s0 != null) {
        dispatcher = s0._md;
      }
      if (_log.isDebugEnabled()) {
        _log.debug(Thread.currentThread() + " sk.interestOps =" + dumpSelectionKey(sk));
      }
      if (sk.isConnectable())
      {
        // The attachment is the transport given in register, normally this one.
        Transport t = (Transport)sk.attachment();
        try
        {
          if (t.getChannel().finishConnect())
          {
            t.onChannelConnection();
            // After the connect completes, OP_CONNECT is dropped and only READ|WRITE stay armed.
            sk.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            return;
          }
        }
        catch (NoConnectionPendingException e)
        {
          _log.warn("Received NoConnectionPendingException for transport " + t.getURI());
        }
        catch (Exception e)
        {
          _log.error("Exception for transport " + t.getURI(), e);
        }
        t.onSelectorConnectFail();
      }
      if (_channel.isConnected() == false)
      {
        close();
      }
      else
      {
        if (sk.isReadable())
        {
          // Clears OP_READ before handing the read to a pool, so the selector does not fire again
          // while the task is queued. readBuffer re-arms it through addInterestOps when it
          // finishes.
          sk.interestOps(sk.interestOps() & ~SelectionKey.OP_READ);
          if (_log.isDebugEnabled()) {
            _log.debug(Thread.currentThread() + " sk is readable - interest ops:" + dumpSelectionKey(sk));
          }
          onSelectorRead();
        }
        if (sk.isWritable())
        {
          // Clears OP_WRITE for the same reason; writeBuffer re-arms it only when output is still
          // pending.
          sk.interestOps(sk.interestOps() & ~SelectionKey.OP_WRITE);
          if (_log.isDebugEnabled()) {
            _log.debug(Thread.currentThread() + " sk is writable - interest ops:" + dumpSelectionKey(sk));
          }
          onSelectorWrite();
        }
      }
    }
  }
  
  /**
   * The task is picked by the channel's class. A channel of any other class, or a closing
   * transport, gets no read task, and OP_READ stays cleared.
   */
  public void onSelectorRead()
  {
    if (!isClosing()) {
      if ((_channel instanceof SSLSocketChannel))
      {
        _ssliopool.addTask(_sslReader);
      }
      else if ((_channel instanceof SimpleSocketChannel))
      {
        _iopool.addTask(_reader);
      }
    }
  }
  
  public void onSelectorWrite()
  {
    if (!isClosing()) {
      if ((_channel instanceof SSLSocketChannel))
      {
        _ssliopool.addTask(_sslWriter);
      }
      else if ((_channel instanceof SimpleSocketChannel))
      {
        _iopool.addTask(_writer);
      }
    }
  }
  
  /**
   * md0 is null once stream 0 is gone. In that case the dispatch throws instead of reporting
   * Connect.Failed.
   */
  public void onSelectorConnectFail()
  {
    if (!isClosing())
    {
      Stream s0 = _stream0;
      
      MessageDispatcher md0 = null;
      if (s0 != null) {
        md0 = s0._md;
      }
      try
      {
        // While the channel is still pending, the first MAX_FINISH_ATTEMPTS failures return
        // silently. The next failure reports NetConnection.Connect.Failed.
        if ((_channel.isConnectionPending()) && (_numFinishAttempts < MAX_FINISH_ATTEMPTS))
        {
          _numFinishAttempts += 1;
          return;
        }
        _log.error("Connection failed; Channel Connection Pending: " + 
          _channel.isConnectionPending() + 
          " Finish Attempts: " + _numFinishAttempts + " URL: " + _uri);
        
        md0.dispatch(new StatusInfo("status", "NetConnection.Connect.Failed", null, null));
      }
      catch (IOException iox)
      {
        _log.error("Connection failed for " + _uri, iox);
        md0.dispatch(new StatusInfo("status", "NetConnection.Connect.Failed", null, null));
        return;
      }
      // After the failure is reported, a channel that is still not connected is closed. A channel
      // that connected in the meantime stays open.
      if (!_channel.isConnected()) {
        close();
      }
    }
  }
  
  /**
   * Asks for both read and write interest, so an idle read side is re-armed along with the pending
   * output.
   */
  public void triggerWrite()
  {
    addInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
  }
  
  /**
   * Before connect or after detach, the missing stream 0 makes the lookup throw
   * NullPointerException. The message is then dropped with a log line, and no write is triggered.
   */
  public void queueCommandMessage(TCMessage msg)
  {
    try
    {
      _streams.get(ZERO_ID).queueMessage(msg);
    }
    catch (NullPointerException e)
    {
      _log.error("Disconnected, message discarded!");
      return;
    }
    triggerWrite();
  }
  
  /**
   * A null name means the worker pool. "fcsj.tpool.io" selects the plain I/O pool, and any other
   * name returns null; the SSL pool has no name here.
   */
  public ThreadPool.Stats getStats(String which)
  {
    if (which == null) {
      which = "fcsj.tpool.workers";
    }
    return which.equals("fcsj.tpool.workers") ? _tpool.getStats() : which.equals("fcsj.tpool.io") ? _iopool
      .getStats() : null;
  }
  
  public int getObjectEncoding()
  {
    return _objectEncoding;
  }
  
  /**
   * Makes at most two read passes per call. A pass returns early on a null channel, on end of
   * stream or disconnection (closing the transport), or on SSL data still incomplete. It breaks
   * out when a read returns 0. Every complete message parsed from the bytes is dispatched before
   * the next read. Only the normal exit sends pending acks and re-arms read and write interest.
   * The finally block clears the reading flag and completes any deferred close.
   */
  public synchronized void readBuffer()
  {
    try
    {
      if (isClosing()) {
        return;
      }
      setReading(true);
      // Set by doRead on each request: true when _inbuf could not supply all the bytes the chunk
      // parser asked for.
      boolean[] pbBytesRemaining = { true };
      for (int i = 0; i < 2; i++)
      {
        int nread = 0;
        if ((_channel != null) && (_inbuf != null)) {
          nread = _channel.read(_inbuf);
        } else if (_channel == null) {
          return;
        }
        _log.debug("Read from channel: " + nread);
        if ((nread == -1) || (!_channel.isConnected()))
        {
          _log.info("Connection read error: " + nread + " LP: " + _channel
            .socket().getLocalPort() + " RP: " + _channel.socket()
            .getPort() + " URI: " + _uri);
          
          setReading(false);
          close();
          
          return;
        }
        if (nread == 0)
        {
          _log.debug("Read from channel is ZERO, break out of loop");
          break;
        }
        ((Buffer)_inbuf).flip();
        
        _log.debug("Read " + nread + " into _inbuf " + _inbuf);
        while (true)
        {
          // Pulls bytes through doRead and returns null once no full message can be assembled from
          // what is buffered.
          TCMessage m = _inchunks.ReadMessage(pbBytesRemaining);
          if (m == null) {
            break;
          }
          _log.debug("Got message " + m + " on stream id " + 
            m.getStreamID());
          
          Stream s = _streams.get(new Integer(m.getStreamID()));
          if (s != null) {
            s._md.dispatch(this, m);
          } else {
            _log.warn("Unknown stream id " + m.getStreamID() + " - " + _uri);
          }
        }
        if ((_channel instanceof SSLSocketChannel) && (pbBytesRemaining[0]))
        {
          _log.debug("*************Still need to read more bytes");
          
          ((Buffer)_inbuf).clear();
          
          ((SSLSocketChannel)_channel).flagForReading();
          
          return;
        }
        // Moves unparsed bytes to the front and returns the buffer to write mode for the next
        // read.
        _inbuf.compact();
      }
      _inchunks.TriggerAck();
      
      addInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }
    catch (Exception x)
    {
      _log.debug("error reading from " + _uri, x);
      close();
    }
    finally
    {
      setReading(false);
      if (isClosing()) {
        close();
      }
    }
    return;
  }
  
  /**
   * Makes up to two passes. Each pass first fills _outbuf from the chunk output stream until the
   * buffer is full or a call reports nothing written, then sends what fits. A write of -1 closes
   * the transport, and a write of 0 means the socket is full. An exception only sets _closing, and
   * the finally block then performs the close.
   */
  public synchronized void writeBuffer()
  {
    try
    {
      if (isClosing()) {
        close();
      }
      setWriting(true);
      boolean[] pbDidWrite = { true };
      for (int i = 0; i < 2; i++)
      {
        // In write mode, position below limit means free space remains. WriteMessage may put in
        // fewer bytes than a message needs, because doWrite stops at the buffer's end.
        while ((_outbuf.position() < _outbuf.limit()) && 
          (pbDidWrite[0])) {
          _outchunks.WriteMessage(pbDidWrite);
        }
        ((Buffer)_outbuf).flip();
        
        int nwrite = 0;
        if ((_channel != null) && (_outbuf != null) && (_outbuf.hasRemaining())) {
          nwrite = _channel.write(_outbuf);
        } else if (_channel == null) {
          return;
        }
        if (nwrite != 0) {
          _log.debug(i + "Write " + nwrite + " into _outbuf " + _outbuf);
        }
        // compact keeps unsent bytes for the next pass or call, so position greater than 0
        // afterwards means output is still waiting.
        _outbuf.compact();
        if (nwrite == -1)
        {
          setWriting(false);
          close();
          
          return;
        }
        if (nwrite == 0) {
          break;
        }
        // For an SSL channel with room left in the buffer, the SSL channel is also flagged to
        // write again.
        if ((_outbuf.hasRemaining()) && ((_channel instanceof SSLSocketChannel)))
        {
          _log.debug("+++++++++Check if there are more to be written. Reactivate interest in writing. We will try again");
          
          ((SSLSocketChannel)_channel).flagForWriting();
        }
      }
      // Re-arms OP_WRITE if unsent bytes remain or the chunk stream may still have output.
      if ((_outbuf.position() > 0) || (pbDidWrite[0]))
      {
        _log.info("######## writer has buffer remaining bytes ##########");
        
        addInterestOps(SelectionKey.OP_WRITE);
      }
    }
    catch (Exception x)
    {
      _log.warn("error writing to " + _uri, x);
      
      _closing = true;
    }
    finally
    {
      setWriting(false);
      if (isClosing()) {
        close();
      }
    }
  }
  
  /**
   * Copies CoreMin(bytes left in _inbuf, length) bytes into buffer at offset. For example, with 10
   * bytes left and a request of 128, it copies 10 and sets pbBytesRemaining[0] to true. A count
   * larger than what remains would make get throw BufferUnderflowException.
   */
  public int doRead(Object context, byte[] buffer, int offset, int length, boolean[] pbBytesRemaining)
  {
    int nbytes = ChunkCommon.CoreMin(_inbuf.limit() - _inbuf.position(), length);
    
    pbBytesRemaining[0] = length - nbytes > 0;
    if (_log.isDebugEnabled()) {
      _log.debug(Thread.currentThread() + " Getting " + nbytes + " from _inbuf " + _inbuf);
    }
    _inbuf.get(buffer, offset, nbytes);
    return nbytes;
  }
  
  /**
   * Stores at most the free space of _outbuf and returns the count actually stored. For example,
   * 100 bytes free and a 300-byte request store 100, so the caller must resend the rest later.
   */
  public int doWrite(Object context, byte[] buffer, int offset, int length)
  {
    int nbytes = ChunkCommon.CoreMin(_outbuf.limit() - _outbuf.position(), length);
    _outbuf.put(buffer, offset, nbytes);
    if (_log.isDebugEnabled()) {
      _log.debug(Thread.currentThread() + " Putting " + nbytes + " into _outbuf " + _outbuf);
    }
    return nbytes;
  }
  
  /**
   * A user-control event is decoded by its type in the first two message bytes, read big-endian:
   * bytes 0x01 and 0x02 give 258. Only a ping request is answered; other types are ignored. All
   * other events go to the output stream's flow control, and a write is triggered only when that
   * handler reports it took the event.
   */
  public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
  {
    if (iEvent == evtUserCtrl)
    {
      TCMessage m = (TCMessage)pArg1;
      byte[] msgBuffer = m.getMsgBuffer();
      
      // Masks keep the sign of each byte from spreading into the combined value.
      short sType = (short)(msgBuffer[0] << 8 & 0xFF00 | msgBuffer[1] & 0xFF);
      switch (sType)
      {
      case kMsgPingRequest: 
        // A ping request is answered with a ping response that echoes the four bytes at offsets
        // 2 to 5.
        byte[] data = { 0, kMsgPingResponse, msgBuffer[2], msgBuffer[3], msgBuffer[4], msgBuffer[5] };
        
        _outchunks.SendUserCtrlMsg(data, data.length);
        
        triggerWrite();
      }
    }
    else if (_outchunks.HandleFlowControlEvent(iEvent, pArg1, pArg2))
    {
      triggerWrite();
    }
  }
  
  /**
   * Returns the names of the set interest bits, each preceded by a space, or an empty string when
   * none are set. Used only in debug logs.
   */
  private String dumpSelectionKey(SelectionKey sk)
  {
    int ops = sk.interestOps();
    String s = "";
    if ((ops & SelectionKey.OP_ACCEPT) != 0) {
      s = s + " OP_ACCEPT";
    }
    if ((ops & SelectionKey.OP_CONNECT) != 0) {
      s = s + " OP_CONNECT";
    }
    if ((ops & SelectionKey.OP_READ) != 0) {
      s = s + " OP_READ";
    }
    if ((ops & SelectionKey.OP_WRITE) != 0) {
      s = s + " OP_WRITE";
    }
    return s;
  }
  
  private synchronized void setClosing(boolean b)
  {
    _closing = b;
  }
  
  public synchronized boolean isClosing()
  {
    return _closing;
  }
  
  public BaseSocketChannel getChannel()
  {
    return _channel;
  }
  
  private synchronized void setReading(boolean b)
  {
    _reading = b;
  }
  
  private synchronized boolean isReading()
  {
    return _reading;
  }
  
  private synchronized void setWriting(boolean b)
  {
    _writing = b;
  }
  
  private synchronized boolean isWriting()
  {
    return _writing;
  }
  
  /**
   * Only the add that makes the list size 1 starts a runner. The running job stays in the list
   * until it finishes, so later adds see a larger size and no second runner is started while one
   * is active.
   */
  public void addTask(Runnable job)
  {
    int nJobs;
    synchronized (_jobList)
    {
      _jobList.add(job);
      nJobs = _jobList.size();
    }
    if (nJobs == 1) {
      _tpool.addTask(new SynchronizedJobRunner());
    }
  }
  
  /**
   * Runs queued jobs in FIFO order. After two jobs it re-queues itself on _tpool, so a long
   * backlog shares the pool with other tasks. Five jobs, for example, run in passes of 2, 2 and 1.
   */
  class SynchronizedJobRunner
    implements Runnable
  {
    SynchronizedJobRunner() {}
    
    public void run()
    {
      int i = 0;
      for (;;)
      {
        Runnable job;
        synchronized (_jobList)
        {
          if (_jobList.isEmpty()) {
            return;
          }
          // Reads the head without removing it, so addTask keeps seeing a non-empty list while the
          // job runs.
          job = _jobList.get(0);
        }
        if (i >= 2)
        {
          _tpool.addTask(this);
          
          return;
        }
        try
        {
          job.run();
        }
        finally
        {
          // The job is removed even if it throws, so a failing job cannot block the list.
          synchronized (_jobList)
          {
            _jobList.remove(job);
          }
        }
        i++;
      }
    }
  }
  
  public class SSLReader
    implements Runnable
  {
    public SSLReader() {}
    
    /**
     * processReading runs only when the transport is not closing. The finally block still clears
     * the flag and retries close after the early return taken on an exception.
     */
    public void run()
    {
      synchronized (_sslReadWriteMutex)
      {
        try
        {
          if (isClosing())
          {
            setReading(false);
            if (isClosing()) {
              close();
            }
            _log.debug("Finish SSL Reading ...");
          }
          else
          {
            setReading(true);
            
            ((SSLSocketChannel)_channel).processReading();
          }
        }
        catch (Exception e)
        {
          _log.warn("Exception for " + _uri, e); return;
        }
        finally
        {
          setReading(false);
          if (isClosing()) {
            close();
          }
          _log.debug("Finish SSL Reading ...");
        }
      }
    }
  }
  
  public class SSLWriter
    implements Runnable
  {
    public SSLWriter() {}
    
    /**
     * The write counterpart of SSLReader. It holds the same mutex, so a write waits for any SSL
     * read in progress.
     */
    public void run()
    {
      synchronized (_sslReadWriteMutex)
      {
        try
        {
          if (isClosing())
          {
            setWriting(false);
            if (isClosing()) {
              close();
            }
            _log.debug("Finish SSL Writing ...");
          }
          else
          {
            setWriting(true);
            
            ((SSLSocketChannel)_channel).processWriting();
          }
        }
        catch (Exception e)
        {
          _log.warn("Exception for " + _uri, e); return;
        }
        finally
        {
          setWriting(false);
          if (isClosing()) {
            close();
          }
          _log.debug("Finish SSL Writing ...");
        }
      }
    }
  }
  
  public class Reader
    implements Runnable
  {
    public Reader() {}
    
    /**
     * readBuffer also locks the transport, so plain reading and writing never overlap.
     */
    public synchronized void run()
    {
      readBuffer();
    }
  }
  
  public class Writer
    implements Runnable
  {
    public Writer() {}
    
    public synchronized void run()
    {
      writeBuffer();
    }
  }
  
  /**
   * One logical stream on this connection, with a message queue and a chunk context for each
   * message slot. The chunk output stream pulls from these queues through getMessage, and the mode
   * gates which play, publish or seek commands are allowed.
   */
  public class Stream
    implements TGetMsgProc
  {
    static final int MODE_UNDEFINED = 0;
    static final int MODE_COMMANDS = 1;
    static final int MODE_SUBSCRIBE = 2;
    static final int MODE_PUBLISH = 3;
    double _publishTime;
    Integer _id = null;
    MessageDispatcher _md = null;
    Map<Integer, List<TCMessage>> _mqs = new HashMap();
    Map<Integer, TChunkContext> _contexts = new HashMap();
    TCMessage _firstMsg = null;
    
    /**
     * While true, getMessage releases nothing but the first message.
     */
    boolean _blocked = true;
    /**
     * Buffer time in seconds; sendBufferSize sends it in milliseconds.
     */
    double _buftime = 0.1D;
    double _buflen = 0.0D;
    double _time = 0.0D;
    boolean _recvAudio = true;
    boolean _recvVideo = true;
    boolean _recvData = true;
    boolean _paused = false;
    int _mode = MODE_UNDEFINED;
    
    public Stream(MessageDispatcher md)
    {
      _md = md;
    }
    
    public Stream(MessageDispatcher md, TCMessage firstMsg)
    {
      _md = md;
      _firstMsg = firstMsg;
    }
    
    /**
     * The queue is a synchronized list because queueMessage adds from caller threads while
     * getMessage removes on write threads.
     */
    public void createDataContext()
    {
      Integer slot = new Integer(kMsgSlotOther);
      
      TChunkContext ctx = new TChunkContext();
      _contexts.put(slot, ctx);
      ctx.SetCallbacks(this, ctx);
      // The other slot is registered up front with the priority a lazily created one gets.
      _outchunks.Register(ctx, PRIORITY_OTHER, kMsgSlotOther);
      _mqs.put(slot, Collections.synchronizedList(new LinkedList<TCMessage>()));
    }
    
    /**
     * The buffer size goes out as soon as an id is known, because sendBufferSize cannot run while
     * _id is null.
     */
    public void setStreamID(Integer id)
    {
      _id = id;
      sendBufferSize();
    }
    
    public void queueMessage(TCMessage m)
    {
      Integer slot = new Integer(m.getMsgSlot());
      
      List<TCMessage> mq = _mqs.get(slot);
      // A chunk context per slot is registered lazily on first use, with the priority of its
      // kind of message.
      if (mq == null)
      {
        TChunkContext ctx = new TChunkContext();
        _contexts.put(slot, ctx);
        ctx.SetCallbacks(this, ctx);
        int priority;
        switch (slot.intValue())
        {
        case kMsgSlotAudio: 
          priority = PRIORITY_AUDIO;
          break;
        case kMsgSlotVideo: 
          priority = PRIORITY_VIDEO;
          break;
        default: 
          priority = PRIORITY_OTHER;
        }
        _outchunks.Register(ctx, priority, slot.intValue());
        
        mq = Collections.synchronizedList(new LinkedList<TCMessage>());
        _mqs.put(slot, mq);
      }
      mq.add(m);
      triggerWrite();
    }
    
    /**
     * Gives the first message priority even before the connection is flagged or the stream
     * unblocked; this is how connect goes out first. That path leaves streamID and timeStamp
     * unset. Otherwise it takes the head of the slot's queue, stamps it with this stream's id and
     * reports its id and time. A queue is created on demand for an unseen slot, without a chunk
     * context.
     */
    public TCMessage getMessage(Object context, int qid, int[] streamID, long[] timeStamp)
    {
      TCMessage m = null;
      if (_firstMsg != null)
      {
        m = _firstMsg;
        _firstMsg = null;
      }
      else if ((!_connected) || (_blocked))
      {
        m = null;
      }
      else
      {
        Integer slot = new Integer(qid);
        List<TCMessage> mq = _mqs.get(slot);
        if (mq == null)
        {
          mq = Collections.synchronizedList(new LinkedList<TCMessage>());
          _mqs.put(slot, mq);
        }
        if (mq.isEmpty())
        {
          m = null;
        }
        else
        {
          m = mq.remove(0);
          m.setStreamID(_id);
          
          streamID[0] = m.getStreamID();
          timeStamp[0] = m.getMsgTime();
        }
      }
      return m;
    }
    
    public synchronized void close()
    {
      // The command stream is never closed here.
      if (_mode == MODE_COMMANDS) {
        return;
      }
      // Subscribe or publish streams send closeStream with transaction id 0. Mode then returns to
      // undefined, so play or publish can start again.
      if ((_mode == MODE_SUBSCRIBE) || (_mode == MODE_PUBLISH))
      {
        TCCommand cmd = new TCCommand(_objectEncoding);
        cmd.setMethodName("closeStream");
        cmd.setTrxID(new Integer(0));
        queueMessage(cmd.getCommandResponse());
        triggerWrite();
      }
      _paused = false;
      _time = 0.0D;
      _mode = MODE_UNDEFINED;
    }
    
    /**
     * The publish command gets no transaction id set here.
     */
    public boolean publish(String name, String type)
    {
      // Publishing starts only from the undefined mode. The start time is kept for send
      // timestamps.
      if (_mode != MODE_UNDEFINED) {
        return false;
      }
      _mode = MODE_PUBLISH;
      _publishTime = System.currentTimeMillis();
      
      TCCommand cmd = new TCCommand(_objectEncoding);
      cmd.setMethodName("publish");
      cmd.setUserArg(name);
      cmd.setUserArg(type);
      queueMessage(cmd.getCommandResponse());
      return true;
    }
    
    /**
     * Only has an effect while publishing. The method name and arguments are serialized into one
     * data message whose time is seconds since publish: 2500 ms after publish gives 2.5.
     */
    public boolean send(String methodName, Object[] args)
    {
      if (_mode == MODE_PUBLISH)
      {
        TCJavaSerializer serializer = new TCJavaSerializer(_objectEncoding);
        serializer.PutVar(methodName, false);
        for (int i = 0; i < args.length; i++) {
          serializer.PutVar(args[i], false);
        }
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(kMsgData);
        pMsg.setTime((System.currentTimeMillis() - _publishTime) / 1000.0D);
        pMsg.write(serializer.GetBuf(), serializer.GetPos());
        queueMessage(pMsg);
      }
      return false;
    }
    
    public boolean sendMessage(TCMessage message)
    {
      if (_mode != MODE_PUBLISH) {
        return false;
      }
      queueMessage(message);
      return true;
    }
    
    /**
     * The last argument of play encodes the two flags: ignore alone gives 2, reset alone gives 1,
     * both give 3, and neither gives 0. For example, reset true with ignore false becomes 1 on the
     * second if.
     */
    public boolean play(String whatToPlay, double start, double length, boolean reset, boolean ignore)
    {
      int iResetType = 2;
      if (_mode != MODE_UNDEFINED) {
        return false;
      }
      _mode = MODE_SUBSCRIBE;
      _paused = false;
      
      TCCommand cmdPlay = new TCCommand(_objectEncoding);
      cmdPlay.setMethodName("play");
      cmdPlay.setUserArg(whatToPlay);
      cmdPlay.setUserArg(new Double(start));
      cmdPlay.setUserArg(new Double(length));
      if (!ignore) {
        iResetType = 0;
      }
      if (reset) {
        if (ignore) {
          iResetType = 3;
        } else {
          iResetType = 1;
        }
      }
      cmdPlay.setUserArg(new Integer(iResetType));
      queueMessage(cmdPlay.getCommandResponse());
      return true;
    }
    
    /**
     * Allowed only while subscribed. The offset is sent unchanged, and local _time is not updated.
     */
    public boolean seek(double offset)
    {
      if (_mode != MODE_SUBSCRIBE) {
        return false;
      }
      TCCommand cmd = new TCCommand(_objectEncoding);
      cmd.setMethodName("seek");
      cmd.setUserArg(new Double(offset));
      queueMessage(cmd.getCommandResponse());
      
      return true;
    }
    
    /**
     * The pause command carries the new pause state and the current _time, with transaction id 0.
     */
    public boolean pause(boolean pausePlay)
    {
      if (_mode != MODE_SUBSCRIBE) {
        return false;
      }
      _paused = pausePlay;
      TCCommand cmd = new TCCommand(_objectEncoding);
      cmd.setMethodName("pause");
      cmd.setTrxID(new Integer(0));
      cmd.setUserArg(new Boolean(_paused));
      cmd.setUserArg(new Double(_time));
      queueMessage(cmd.getCommandResponse());
      triggerWrite();
      
      return true;
    }
    
    /**
     * Audio and video also send receiveAudio or receiveVideo with the new flag.
     */
    public void receive(int type, boolean recv)
    {
      TCCommand cmd;
      switch (type)
      {
      case kMsgAudio: 
      case kMsgVideo: 
        cmd = new TCCommand(_objectEncoding);
        if (type == kMsgAudio)
        {
          _recvAudio = recv;
          cmd.setMethodName("receiveAudio");
        }
        else
        {
          _recvVideo = recv;
          cmd.setMethodName("receiveVideo");
        }
        cmd.setUserArg(new Boolean(recv));
        queueMessage(cmd.getCommandResponse());
        
        break;
      // Data only changes the local flag and sends no command; other types are ignored.
      case kMsgData: 
        _recvData = recv;
        
        break;
      }
    }
    
    /**
     * Without an id, the new time is only stored; setStreamID sends it later.
     */
    public void setBufferTime(double buftime)
    {
      _buftime = buftime;
      if (_id != null) {
        sendBufferSize();
      }
    }
    
    public double getBufferTime()
    {
      return _buftime;
    }
    
    public double getBufferLength()
    {
      return _buflen;
    }
    
    public double getTime()
    {
      return _time;
    }
    
    private void sendBufferSize()
    {
      // A 10-byte control message: its type in the first two bytes, the stream id at offset 2,
      // and the buffer time in ms at offset 6. For example, 0.1 s gives 100. _id must not be null.
      byte[] buf = new byte[10];
      buf[0] = 0;
      buf[1] = kMsgSetBufferLen;
      
      ChunkCommon.Set4ByteInt(buf, 2, _id.intValue());
      ChunkCommon.Set4ByteInt(buf, 6, (int)(_buftime * 1000));
      
      _outchunks.SendUserCtrlMsg(buf, buf.length);
      triggerWrite();
    }
  }
}
