/*
 * Plain TCP channel for a Transport: the constructor opens a non-blocking SocketChannel in the
 * inherited _sc field and starts connecting to the given address. read, write and close pass
 * straight through to that channel, with read and write returning -1 when no channel exists.
 */
package com.lanvadex.fcs.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSocketChannel extends BaseSocketChannel {
    private static Logger _log = null;
    private Transport _transport = null;

    public SimpleSocketChannel(Transport t, InetSocketAddress address) throws IOException {
        super();
        _transport = t;
        try {
            if(_log == null)
                _log = LoggerFactory.getLogger(SimpleSocketChannel.class);

            if (_sc == null) {
                // In non-blocking mode connect usually returns false at once and the connection
                // completes later; the result of the call below is not checked.
                _sc = SocketChannel.open();
                _sc.configureBlocking(false);
            }

            if( _sc != null ) {
                _log.info( "successfully open socketchannel" );
                _sc.connect(address);
            } else {
                _log.error( "failed to open socketchannel" );
            }
        } catch( IOException e ) {
            _log.error("IOException", e);
            throw e;
        }
    }

    public boolean connect(SocketAddress remote) throws IOException {
        if (_sc == null || remote == null) {
            _log.error("failed to connect to " + remote);
            return false;
        }

        // Returns true only if the connection is established immediately; otherwise it is still
        // pending.
        return _sc.connect(remote);
    }

    public void initialization() throws IOException {
        _log.info("SocketChannel connection successful");
    }

    public int read(ByteBuffer dst) throws IOException {
        return (_sc != null ? _sc.read(dst) : -1);
    }

    public int write(ByteBuffer src) throws IOException {
        return (_sc != null ? _sc.write(src) : -1);
    }

    public void close() throws IOException {
        if (_sc != null) _sc.close();
    }
}
