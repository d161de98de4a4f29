package com.lanvadex.fcs.util;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A transport over a BaseSocketChannel, driven by selector events.
 */
public interface Transport
{

    /*
     * get interestOps of the specified channel
     */
    public int getInterestOps();

    /*
     * add interestOps to the specified channel
     */
    public void addInterestOps(int ops);

    /*
     * set/reset interestOps to the specified channel
     */
    public void setInterestOps(int ops);

    /**
     * The address this transport was created for.
     */
    public Util.URI getURI();
    
    /**
     * Returns the underline channel components 
     */
    public BaseSocketChannel getChannel();
    
    public void abort();
    
    /*
     * Is the connection currently being closed. 
     */
    public boolean isClosing();

    /**
     * Registers the underlying channel with the selector using the current interest ops.
     */
    public void register(Selector selector);

    public void unregister(Selector selector);

    public void readBuffer();

    public void writeBuffer();

    // invoked whenever the channel successfully connects
    public void onChannelConnection();

    // invoked whenever the channel fails to connect
    public void onSelectorConnectFail();
    
    /**
     * Called with a key the selector reported as ready.
     */
    public void onSelection(SelectionKey key);

    public void onSelectorRead();

    public void onSelectorWrite();

    public void onInterestOps();

}
