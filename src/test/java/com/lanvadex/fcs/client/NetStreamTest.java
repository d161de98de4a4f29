/*
 * Exercises a NetStream publisher and player, each on its own SyncNetConnection to the streams
 * application of the server that Rtmp.start() brings up. The Player sink gathers data calls
 * through its caption method, and audio and video through onUnhandledMessage, into one list that
 * the test counts. Status codes are checked through Rtmp.Recorder.has. The test runs in one order:
 * play before publish, then delivery, then the receive and pause controls with seek, then close on
 * both ends. Each phase waits with Rtmp.await before it asserts.
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvadex.fcs.Rtmp;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.OnRemoteCallHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** A publisher and a player of one stream, through the server stand-in. */
public class NetStreamTest
{
    /** The player's sink: data calls, audio and video messages, statuses. */
    public static class Player extends Rtmp.Recorder implements OnMessageHandler, OnRemoteCallHandler
    {
        /**
         * Written by the connection's threads while the test thread reads it, hence the
         * copy-on-write list; its size is the test's count of delivered items.
         */
        public final List<String> received = new CopyOnWriteArrayList<String>();

        /**
         * Called by name when the publisher sends "caption", and recorded as "caption <text>".
         */
        public void caption(String text)
        {
            received.add("caption " + text);
        }

        /**
         * Resolves nothing dynamically; it throws NoSuchMethodException for every name it is asked
         * about.
         */
        public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException
        {
            throw new NoSuchMethodException(methodName);
        }

        public boolean onMessage(Message m)
        {
            // Returning false leaves each message unhandled, so audio and video reach
            // onUnhandledMessage.
            return false;
        }

        public void onUnhandledMessage(Message m)
        {
            received.add(m.getType() + ":" + m.getData().length + "@" + m.getTime());
        }
    }

    @BeforeClass
    public static void server() throws Exception
    {
        // Starts the server once for every test in the class.
        Rtmp.start();
    }

    @Test
    public void playerReceivesWhatThePublisherSendsAsItsControlsAllow() throws Exception
    {
        SyncNetConnection nc1 = new SyncNetConnection();
        nc1.connectWait(Rtmp.url("streams"));
        SyncNetConnection nc2 = new SyncNetConnection();
        nc2.connectWait(Rtmp.url("streams"));
        NetStream publisher = new NetStream(nc1);
        Rtmp.Recorder published = new Rtmp.Recorder();
        publisher.registerSink(published);
        NetStream player = new NetStream(nc2);
        Player sink = new Player();
        player.registerSink(sink);
        player.setBufferTime(2.0);
        assertEquals(2.0, player.getBufferTime(), 0);
        assertTrue(player.play("cam"));
        // A second play of the same stream while it is already playing returns false.
        assertFalse(player.play("cam"));
        // Play was issued before this publish; the player is expected to reach Play.Start once
        // publishing begins.
        assertTrue(publisher.publish("cam", "live"));
        Rtmp.await("started", () -> published.has("NetStream.Publish.Start") && sink.has("NetStream.Play.Start"));

        publisher.send("caption", new Object[] { "hello" });
        publisher.sendMessage(1.5, Message.TYPE_VIDEO, new byte[] { 0x17, 0, 1, 2 });
        publisher.sendMessage(1.6, Message.TYPE_AUDIO, new byte[] { 0x2f, 1 });
        // The caption and the two media messages make exactly three entries; only membership is
        // checked, not order.
        Rtmp.await("three messages", () -> sink.received.size() == 3);
        assertTrue(sink.received.toString(), sink.received.contains("caption hello"));
        assertTrue(sink.received.toString(), sink.received.contains("9:4@1.5"));
        assertTrue(sink.received.toString(), sink.received.contains("8:2@1.6"));

        // With video and audio receipt off, later media messages add no entries, and only data
        // calls can still arrive.
        player.receive(Message.TYPE_VIDEO, false);
        player.receive(Message.TYPE_AUDIO, false);
        player.pause(true);
        Rtmp.await("paused", () -> sink.has("NetStream.Pause.Notify"));
        // Sent while paused; the count of 4 below shows that it is never delivered.
        publisher.send("caption", new Object[] { "while paused" });
        // Leaves the paused caption time to arrive if it were going to.
        Thread.sleep(300);
        player.pause(false);
        player.seek(3.0);
        Rtmp.await("seek", () -> sink.has("NetStream.Unpause.Notify") && sink.has("NetStream.Seek.Notify"));
        publisher.sendMessage(2.0, Message.TYPE_VIDEO, new byte[] { 0x27, 1 });
        publisher.sendMessage(2.1, Message.TYPE_AUDIO, new byte[] { 0x2f, 2 });
        publisher.send("caption", new Object[] { "again" });
        Rtmp.await("caption again", () -> sink.received.contains("caption again"));
        // The 3 earlier entries plus "caption again"; the paused caption and both media messages
        // sent after receive(false) add nothing.
        assertEquals(sink.received.toString(), 4, sink.received.size());

        player.close();
        // A closed stream refuses play.
        assertFalse(player.play("cam"));
        Thread.sleep(300);
        publisher.send("caption", new Object[] { "after close" });
        publisher.close();
        // send on a closed publisher returns false.
        assertFalse(publisher.send("caption", new Object[] { "closed" }));
        Thread.sleep(300);
        // Still 4, so nothing arrived after the player closed.
        assertEquals(4, sink.received.size());
        nc1.close();
        nc2.close();
    }
}
