package com.lanvadex.fcs.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-blocking SocketChannel carrying TLS through an SSLEngine. The channel*Wants* flags record
 * the interest ops requested from the transport, and the app*Wants* flags record what the
 * application asked for.
 */
public class SSLSocketChannel extends BaseSocketChannel {

    private Logger _log = null;

    /**
     * Zero-length source for wraps that must produce only handshake or closing records.
     */
    private ByteBuffer hsBuffer; // empty buffer
     // flag to appSites if the appSite want to read data
    private boolean appWantsToRead = false;
    // the flog to app to write data
    private boolean appWantsToWrite = false;
    // the flag if Selector want to read data
    private boolean channelWantsToRead = false;
    // the flag if Selector want to write data
    private boolean channelWantsToWrite = false;
    // the flag if this connection in handshake process
    private boolean handShakeInProgress = false;
    // the flag if this connection want to terminate
    private boolean _terminate = false;
    // the flag if this connection close cannot write any more data
    private boolean _close = false;
    // save the latest operation status
    private SSLEngineResult.Status status = null;
    private SSLEngineResult.HandshakeStatus hsStatus;
    private Transport _transport = null;
    /**
     * Will hold the Exception thrown (IOException) throughout the class'
     * activities. The exception can be thrown in any part of this class' methods
     * and i need to keep track of it.
     */
    private java.io.IOException aException = null;
    /* Rest of these can be final as they are only instantiated once. */
    // The SSLEngine that does most of the work.
    private final SSLEngine _engine;
    private final SSLSession _session;
    /**
     * Kept in write mode between calls. Any partial record is left compacted at the front.
     */
    private final ByteBuffer _inboundEncNetBuffer;  // <== Encrypted buffer - anything read from the
    // socket/channel goes into this buffer

    private final ByteBuffer _inboundDecAppBuffer;  // <== decrypted buffer - this is what the app reads from.
    /**
     * This buffer and _inboundDecAppBuffer are kept in read mode, where position == limit means
     * empty.
     */
    private final ByteBuffer _outboundNetBuffer;  // <== after write or wrap this is what i write to socket

    /**
     * The connect is non-blocking, so it may still be pending when the constructor returns.
     */
    public SSLSocketChannel(SSLEngine engine, Transport t, InetSocketAddress address) throws IOException {
        _engine = engine;
        _transport = t;
        try {
            // Initialize NonBlocking SocketChannel
             if (_log == null) {
                 _log = LoggerFactory.getLogger(SSLSocketChannel.class);
             }
           if (_sc == null) {
               _sc = SocketChannel.open();
               _sc.configureBlocking(false);
               _sc.connect(address);
            }

            _session = _engine.getSession();

            // Sized from the session so one whole TLS record fits in each buffer.
            _inboundEncNetBuffer = ByteBuffer.allocate(_session.getPacketBufferSize());
            _inboundDecAppBuffer = ByteBuffer.allocate(_session.getApplicationBufferSize());
            _outboundNetBuffer = ByteBuffer.allocate(_session.getPacketBufferSize());
        } catch (IOException ioe) {
            throw ioe;
        }

    }

    /**
     * Puts both read-mode buffers in the empty state (position = limit), then starts the
     * handshake. hasRemaining() stays false until real data arrives.
     */
    public void initialization() throws IOException {
        try {
            _log.info("SocketChannel connection successful");
            if (_log.isDebugEnabled()) {
               _log.debug("_inboundEncNetBuffer: " + _inboundEncNetBuffer.capacity() +
                          ", _inboundDecAppBuffer: " + _inboundDecAppBuffer.capacity() +
                          ", _outboundNetBuffer: " + _outboundNetBuffer.capacity()); 
            }
            ((Buffer) _inboundDecAppBuffer).position(_inboundDecAppBuffer.limit());
            ((Buffer) _outboundNetBuffer).position(_outboundNetBuffer.limit());
            // No interest ops yet. processHandShake adds OP_READ or OP_WRITE as the engine
            // requires.
            _transport.addInterestOps(0);
            _log.debug("Starting handshake");
            _engine.beginHandshake();
            hsStatus = _engine.getHandshakeStatus();
            handShakeInProgress = true;
            hsBuffer = ByteBuffer.allocate(0);
            processHandShake();
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Returns 0 during the handshake or when nothing is decrypted, and -1 once the engine's
     * inbound side is done. Otherwise it copies min(available, destination space): with 100 bytes
     * buffered and room for 40, 40 are copied and 60 stay.
     */
    public int read(ByteBuffer destination) throws IOException {
        int amountToCopy = 0;
        if (validateChannel()) {
            if (handShakeInProgress) {
                // nothing can be read while the handshake is in progress
            } else if (_engine.isInboundDone()) {
               amountToCopy = -1;
            } else if (!_inboundDecAppBuffer.hasRemaining()) {
               _log.debug("don't have decrypted data waiting in the buffers returning" +
                          _inboundDecAppBuffer);
            } else {
               amountToCopy = Math.min(_inboundDecAppBuffer.remaining(), destination.remaining());
               _log.debug("****_inboundDecAppBuffer.remaining(): " + _inboundDecAppBuffer.remaining());
               _log.debug("****destination.remaining(): " + destination.remaining());
               _log.debug("****amountToCopy: " + amountToCopy);
               // copy minimum from destination space remaining and src.posn()-limit
               for (int index = 0; index < amountToCopy; index++) {
                   destination.put(_inboundDecAppBuffer.get());
               }
            }
        }
        return amountToCopy;
    }

    /**
     * Returns the encrypted bytes produced, not the plaintext consumed from src. It returns 0
     * while earlier output is unsent, leaving src untouched so the caller can retry.
     */
    public int write(ByteBuffer src) throws IOException {
        SSLEngineResult res;
        int bytesWritten = 0;
        if (validateChannel()) {
            if (handShakeInProgress) {
                _log.debug("no writing during handshake");
            } else if (_outboundNetBuffer.hasRemaining()) {
                // If there is more data coming from the application side but there is already some data
                // not written into the channel yet,
                // skip encrypt the outbound data
                _log.debug("there is more data waiting in _outboundNetBuffer, wait for selector to invoke write.");
            } else {
                ((Buffer) _outboundNetBuffer).clear();
                // Engine wrap and unwrap calls are serialized on this channel.
                synchronized (this) {
                    _log.debug("begin encrypting data for socketchannel");
                    res = _engine.wrap(src, _outboundNetBuffer);
                    _log.debug("Wrapping: " + res);
                    ((Buffer) _outboundNetBuffer).flip();
                    flush();
                }
                bytesWritten = res.bytesProduced();
            }
        }

        return bytesWritten;
    }

    /**
     * Selector callback for a readable socket. Clearing the flag lets addInterestForRead register
     * again.
     */
    public void processReading() throws IOException {
        channelWantsToRead = false;
        _log.debug("ProcessReading");
        try {
            if (handShakeInProgress) {
                processHandShake();
            } else if (!_terminate && !_transport.isClosing()) {
               // if there is data need to be read
               // mark this connection need to read
               int bytesUnwrapped = readAndDecryptData();
               if ( bytesUnwrapped == -1 ) {
                   if (!_engine.isInboundDone() ) {
                      _log.debug("End of stream but engine inbound is not closed");
                   } else {
                      // read() returns -1 now, which closes the transport.
                      _transport.readBuffer();
                   }
               } else if ( bytesUnwrapped == 0 ) {
                   // No complete record has been decrypted yet, so it waits for more socket data.
                   addInterestForRead();
               } else {
                   _transport.readBuffer();
               }
            } else {
                doShutdown();
            }
        } catch (IOException ioe) {
            handleException(ioe);
            throw ioe;
        }
    }

    public void processWriting() throws IOException {
        channelWantsToWrite = false;
        _log.debug("processWriting");
        try {
            // Continues only once all pending net data is written. Otherwise flush has already
            // registered for write.
            if (flush()) {
               if ( handShakeInProgress ) {
                  processHandShake();
               } else if (!_terminate && !_transport.isClosing()) {
                  if (appWantsToWrite) {
                      _transport.writeBuffer();
                  }
               } else {
                  doShutdown();
               }
            }
        } catch (IOException ioe) {
            handleException(ioe);
            throw ioe;
        }
    }

    public void close() throws IOException {
        _log.info("Shutting down SSL Channel");
        // Repeated calls only log.
        if (_terminate) {
            _log.info("Shutdown already in progress");
        } else {
            // mark this connection want to close
            _terminate = true;
            _close = true;
            // Cleared so doShutdown still wraps and sends the closing record after an earlier
            // failure.
            aException = null;
            _engine.closeOutbound();
            // The shutdown is deferred. _terminate sends the next processWriting into doShutdown
            // once the buffer drains.
            if (_outboundNetBuffer.hasRemaining()) {
                assert (channelWantsToWrite) : "Data to be sent but no write interest.";
                _log.info("There is some data left to be sent. Waiting: " + _outboundNetBuffer);
            } else {
                // Closing down - begin the closing handshake protocol..
                doShutdown();
            }
        }
    }

    public void flagForReading() throws IOException {
        if (validateChannel()) {
            appWantsToRead = true;
            if (!handShakeInProgress) {
                if (_inboundDecAppBuffer.hasRemaining()) {
                    _transport.readBuffer();
                } else if (_inboundEncNetBuffer.position() != 0 && status != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // there is data to be decrypted which was sent over the
                    // socket channel previously
                    if (readAndDecryptData() == 0) {
                        addInterestForRead();
                    } else {
                        _transport.readBuffer();
                    }
                } else {
                    // register for read
                    addInterestForRead();
                }
            }
        }
    }

    public void flagForWriting() throws IOException {
        // Repeated calls do nothing while appWantsToWrite is set.
        if (validateChannel() && !appWantsToWrite) {
            _log.debug("Activating write interest");
            appWantsToWrite = true;

            if (!handShakeInProgress) {
                // if there is remaining data to be sent
                // mark this socketChannel need to be registered for write
                // event.
                if (_outboundNetBuffer.hasRemaining()) {
                    addInterestForWrite();
                } else {
                    _transport.writeBuffer();
                }
            }
        }
    }

    /*
     * reads from the socket and decrypts into the application buffer
     */
    private int readAndDecryptData() throws IOException {
        // Reads from the socket only when the decrypted buffer is drained. Returns -1 at end of
        // stream with no complete record buffered, otherwise the number of decrypted bytes
        // available.
        SSLEngineResult res;
        int unwrapResult = -1;

        if (!_inboundDecAppBuffer.hasRemaining()) {
            assert ( !_inboundDecAppBuffer.hasRemaining() ) : "Application buffer not empty";
            // only clear() and compact() can reset the state to writing to
            // buffer, all else is reading out mode only.
            _log.debug("_inboundDecAppBuffer.hasRemaining before read: " +
                       _inboundDecAppBuffer.hasRemaining());
            int bytesRead = _sc.read(_inboundEncNetBuffer);
            _log.debug("Read from socket: " + bytesRead +
                       " _inboundEncNetBuffer.hasRemaining: " +
                       _inboundEncNetBuffer.hasRemaining());
            if (bytesRead == -1) {
                _engine.closeInbound();
                // At end of stream there is nothing to unwrap if the buffer is empty or holds only
                // a partial record.
                if (_inboundEncNetBuffer.position() == 0 || status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    return unwrapResult;
                }
            }

            ((Buffer) _inboundDecAppBuffer).clear();
            ((Buffer) _inboundEncNetBuffer).flip();

            // Repeats while the engine consumes handshake records, produces no application data
            // and still asks to unwrap.
            do {
                synchronized (this) {
                    res = _engine.unwrap(_inboundEncNetBuffer, _inboundDecAppBuffer);
                }
                _log.info("Unwrapping:\n" + res);
            } while ((res.getStatus() == SSLEngineResult.Status.OK) &&
                  (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) &&
                  (res.bytesProduced() == 0));

            // The engine reports FINISHED only on the unwrap that ends the handshake, so it must
            // be caught here.
            if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                completeHandShake();
            }

            // A second unwrap covers a record that follows the one just consumed in the same read.
            if ((_inboundDecAppBuffer.position() == 0) && (res.getStatus() == SSLEngineResult.Status.OK) &&
              _inboundEncNetBuffer.hasRemaining()) {
               synchronized (this) {
                  res = _engine.unwrap(_inboundEncNetBuffer, _inboundDecAppBuffer);
               }
               _log.info("Unwrapping:\n" + res);
            }

            // Saved so flagForReading and processHandShake can tell that the buffer holds only a
            // partial record.
            status = res.getStatus();
            hsStatus = res.getHandshakeStatus();

            // TODO: handle this.
            assert ( status != SSLEngineResult.Status.BUFFER_OVERFLOW ) : "Buffer should not overflow: " + res.toString();

            if (status == SSLEngineResult.Status.CLOSED) {
               _log.info("Connection is being closed by peer.");
                _terminate = true;
                doShutdown();
            } else {
               // Compact keeps any partial record and returns the net buffer to write mode. The
               // flip makes the decrypted bytes readable.
               _inboundEncNetBuffer.compact();
               ((Buffer) _inboundDecAppBuffer).flip();

               // Incoming data can start or advance a renegotiation, which is continued here.
               if ((hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) ||
                   (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) ||
                   (hsStatus == SSLEngineResult.HandshakeStatus.FINISHED)) {
                   _log.debug("Rehandshaking...");
                   processHandShake();
               }
               unwrapResult = _inboundDecAppBuffer.remaining();
            }
        } else {
           _log.debug("_inboundEncNetBuffer.hasRemaining true ---- return : " +
                     _inboundEncNetBuffer.hasRemaining());
           unwrapResult = _inboundDecAppBuffer.remaining();
        }

        return unwrapResult;
    }

    /**
     * Returns false after shutting down if the transport is closing. Throws after close(), and
     * rethrows a stored failure wrapped with its cause.
     */
    private boolean validateChannel() throws IOException {
        boolean open;

        if (_transport.isClosing()) {
            doShutdown();
            open = false;
        } else if (_close) {
            throw new ClosedChannelException();
        } else if (aException != null) {
            IOException ioe = new IOException("Asynchronous failure: " + aException.getMessage());
            ioe.initCause(aException);
            throw ioe;
        } else {
            open = true;
        }

        return open;
    }

    /**
     * Wraps the empty hsBuffer once, which produces the closing record after closeOutbound, then
     * closes the socket. The wrap is skipped after a stored failure or once outbound is done.
     */
    private void doShutdown() throws IOException {
        _log.debug("***********doShutdown*************");

        assert (!_outboundNetBuffer.hasRemaining()) : "Buffer was not empty.";
        if ((aException == null) && (!_engine.isOutboundDone())) {
            ((Buffer) _outboundNetBuffer).clear();
            synchronized (this) {
                try {
                    SSLEngineResult res = _engine.wrap(hsBuffer, _outboundNetBuffer);
                    _log.debug("Wrapping:\n" + res);
                } catch (SSLException sslEx) {
                    _log.warn("Error during shutdown.\n" + sslEx.toString());
                    _sc.close();
                    return;
                }
                ((Buffer) _outboundNetBuffer).flip();
                flush();
                _sc.close();
            }
        } else {
            _log.debug("Outbound is done. Closing socket");
            _sc.close();
        }
    }

    /**
     * The flag is cleared before writeBuffer so write() no longer refuses data as a handshake
     * write.
     */
    private void completeHandShake() throws IOException {
        handShakeInProgress = false;
        assert ( !_outboundNetBuffer.hasRemaining() ) : "There is data left to send after handshake!";
        // go directly to write, do not register for write !!!
        _transport.writeBuffer();
        // register for both reads and writes      
        _transport.addInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    /**
     * NEED_TASK and a fully flushed NEED_WRAP loop again using the updated hsStatus.
     */
    private void processHandShake() throws IOException {
        // This routine handles any/all hand shake storm. The initial hand shake, and the renegotiations.
        // Jump out of it when
        // (1) Handshake is finished.
        // (2) An unwrap was done (registering for a READ on underflow)
        // (3) Net data is still waiting to be flushed
        // (4) during the wrap, if the flush did not write everything then break out, so i can register for
        //     a write.

     outer:   while (true) {
           _log.debug(hsStatus.toString());
           switch (hsStatus) {
             case FINISHED:
               if (handShakeInProgress) {
                  completeHandShake();
               }
               break outer;

             case NEED_TASK:
               processEngineHSWork();
               break;

             case NEED_UNWRAP:
                 readAndDecryptData();
                 // An underflow means a partial record, so it waits for more socket data.
                 if (handShakeInProgress && status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                     addInterestForRead();
                 }
                 break outer;

             case NEED_WRAP:
                 // A previous handshake record is still unsent. Wrapping now would overwrite it.
                 if (_outboundNetBuffer.hasRemaining()) {
                     // This data needs to be flushed;
                     assert (channelWantsToWrite) : "Write interest should be active: " + _outboundNetBuffer;
                     break outer;
                 }
                 ((Buffer) _outboundNetBuffer).clear();
                 synchronized (this) {
                    SSLEngineResult res = _engine.wrap(hsBuffer, _outboundNetBuffer);
                    _log.info("Wrapping:\n" + res);
                    assert (res.bytesProduced() != 0) : "No net data produced during handshake wrap.";
                    assert (res.bytesConsumed() == 0) : "App data consumed during handshake wrap.";
                    hsStatus = res.getHandshakeStatus();
                    ((Buffer) _outboundNetBuffer).flip();
                    // Partial write. flush has registered OP_WRITE, and processWriting resumes the
                    // handshake.
                    if (!flush()) {
                        break outer;
                    }
                 }
                 break;

             case NOT_HANDSHAKING:
                 break outer;
           }
        }
    }

    /**
     * Hands each delegated task to a single-thread executor, whose thread ends once they are
     * done, then refreshes hsStatus from the engine.
     */
    private void processEngineHSWork() throws IOException {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Runnable task;
        while ((task = _engine.getDelegatedTask()) != null) {
            exec.execute(task);
        }
        exec.shutdown();
        hsStatus = _engine.getHandshakeStatus();
        _log.debug("doEngineWork status: " + hsStatus.toString());
    }

    /*
     * Writes pending net data to the socket. If not everything could be
     * written, registers interest for write.
     * Returns true if there is nothing to be written, or
     * the write was successful.
     */
    private boolean flush() throws IOException {
        // An empty buffer counts as flushed.
        boolean flushed = true;

        if (!_outboundNetBuffer.hasRemaining()) {
            _log.debug("Trying to write but netData buffer is empty");
        } else {
            int written = -1;
            try {
                if (_sc.isOpen()) {
                    written = _sc.write(_outboundNetBuffer);
                }
            } catch (IOException ioe) {
                _log.debug("write failed, socket is dead");
                ((Buffer) _outboundNetBuffer).position(_outboundNetBuffer.limit());
                throw ioe;
            }
            _log.debug("Written to socket: " + written);

            if (_outboundNetBuffer.hasRemaining()) {
                _log.debug("The buffer is not empty. Register again with the selector");
                addInterestForWrite();
                flushed = false;
            }
        }

        return flushed;
    }

    private void addInterestForRead() throws IOException {
        // The flag prevents registering twice. processReading clears it when the selector fires.
        if (!channelWantsToRead) {
           // i may want to unblock for write too. that will allow me to call
           // doRead() and then doWrite() 100% of the time. (I am thinking of addInterestOps(OP_READ | OP_WRITE )
           channelWantsToRead = true;
           _transport.addInterestOps(SelectionKey.OP_READ);
        }
    }

    // TODO: hmm, what if i also added OP_READ here; makes sense since if there is OP_WRITE pending, there
    // should be no case where handling read or write is un-necessary
    private void addInterestForWrite() throws IOException {
        if (!channelWantsToWrite) {
            channelWantsToWrite = true;
            _transport.addInterestOps(SelectionKey.OP_WRITE);
        }
    }

    /**
     * The next validateChannel rethrows the stored exception. While it is set, doShutdown closes
     * the socket without wrapping.
     */
    private void handleException(IOException ioe) {
        _log.debug("************handleException*************", ioe);

        // grab it to bubble up at next read/write.
        aException = ioe;
        // cleanup engine...
        _engine.closeOutbound();
    }
}
