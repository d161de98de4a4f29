/*
 * Sends video packets to an RTMP server from its own thread. The constructor saves the stream
 * name, replaces the shared static queue and starts an asynchronous connection task. When that
 * task reports success, startPublishing prepares the shared connection, publishes a NetStream and
 * starts the thread. Producers call the static addDataToQueue, and run drains the queue while the
 * connection stays up. endPublishing runs the disconnection task, and the run loop ends once
 * isConnected turns false.
 */
package com.adobe.ane.h264videopublish.rtmp;

import android.util.Log;

import com.adobe.ane.h264videopublish.rtmp.task.RTMPConnectionTask;
import com.adobe.ane.h264videopublish.rtmp.task.RTMPDisconnectionTask;
import com.lanvadex.fcs.client.NetStream;
import com.lanvadex.fcs.common.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RTMPStreamPublisher class encapsulates the capabilities of an RTMP Stream Publisher.
 */
public class RTMPStreamPublisher extends Thread {

    private static final String TAG = "RTMPStreamPublisher";

    private RTMPConnection rtmpConnection;

    private NetStream netStream;

    private String streamName, streamType;

    /**
     * Static so producers can enqueue without holding an instance; each constructor replaces it,
     * so packets reach the most recently constructed publisher.
     */
    private static LinkedBlockingQueue<byte[]> queue;

    public RTMPStreamPublisher(String pRtmpUrl, String pUserName, String pPassword,
            String pStreamName) {
        rtmpConnection = RTMPConnection.getInstance();
        streamName = pStreamName;
        streamType = RTMPConstants.STREAM_TYPE;
        queue = new LinkedBlockingQueue<byte[]>();
        initializeConnection(pRtmpUrl, pUserName, pPassword);
    }

    public void initializeConnection(String pRtmpUrl, String pUserName, String pPassword) {
        new EstablishConnection().execute(pRtmpUrl, pUserName, pPassword);
    }

    /**
     * Runs only after a successful connection: initStream prepares the shared connection before
     * the NetStream is built over it, and the sender thread starts only once publish has been
     * called.
     */
    public void startPublishing(String pStreamName, String pStreamType) {
        rtmpConnection.initStream();
        netStream = new NetStream(rtmpConnection.getNetConnection());
        System.out.println("Hello streamName:" + pStreamName);
        netStream.publish(pStreamName, pStreamType);
        start();
    }

    @Override
    public void run() {
        // isConnected is checked between packets, and at least once a second while none arrive.
        while (RTMPConnection.getInstance().isConnected()) {
            try {
                byte[] data = queue.poll(1, TimeUnit.SECONDS);
                if (data != null)
                    sendMessage(data);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop goes on, so the thread stops only when the
                // connection drops.
                Log.e(TAG, "Hello, Exception occurred while sending the packet to the media server", e);
            }
        }
    }

    private void sendMessage(byte[] pData) {
        Log.d(TAG, "sendMessage: " + pData.length);
        System.out.println("Hello, adding data to Queue message :");
        // The timestamp is wall-clock time in seconds with a fraction, for example 12345 ms
        // becomes 12.345.
        netStream.sendMessage(System.currentTimeMillis() / 1000.0, Message.TYPE_VIDEO, pData);
    }

    public static void addDataToQueue(byte[] sData) {
        try {
            // Packets offered while disconnected are dropped without notice; the queue is
            // unbounded, so put does not wait for space.
            if (RTMPConnection.getInstance().isConnected()) {
                queue.put(sData);
            }
        } catch (InterruptedException ex) {
            System.out.println("Hello, adding data to Queue executed :");
            Log.e(TAG, "Exception occurred when adding packaged data to queue.", ex);
        }
    }

    public void endPublishing() {
        new RTMPDisconnectionTask().execute();
    }

    public class EstablishConnection extends RTMPConnectionTask {
        private static final String TAG = "EstablishConnection";

        /**
         * Receives the connection task's outcome and publishes with the name and type saved by the
         * constructor.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            System.out.println("Hello, executed :" + result);
            // Nothing is published when the connection failed.
            if (result)
                startPublishing(streamName, streamType);
        }
    }

    public NetStream getNetStream() {
        return netStream;
    }

}
