/*
 * Checks TCCommand encoding and parsing at the message level. Each command is built, turned into a
 * TCMessage by getCommandResponse and parsed back with the same object encoding, then its method
 * name, transaction id, command object and arguments are compared. Further tests cover nulls and
 * repeated references, a string longer than a two-byte length can hold, and raw TCJavaSerializer
 * reads of a skipped reference and of a length with its high bit set. The last two tests cover
 * chunk streams: TCChunkOutputStream must stop polling a TChunkContext once it is unregistered,
 * and TCChunkInputStream.Reset must let reading recover after a partial chunk header.
 */
package com.lanvadex.fcs.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.NetConnectionTest.Point;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Commands built, serialized and parsed back, as the transport and the dispatcher use them. */
public class TCCommandTest
{
    /**
     * Serializes through getCommandResponse, requires the result to carry the command message id,
     * and parses it back with the given encoding; every round trip in this class goes through
     * here.
     */
    static TCCommand roundTrip(TCCommand cmd, int encoding)
    {
        TCMessage msg = cmd.getCommandResponse();
        assertEquals(Globals.kMsgCmd, msg.getMsgID());
        return new TCCommand(msg, encoding);
    }

    @Test
    public void connectCarriesItsCommandObjectAndArguments()
    {
        // Runs once per encoding so that both serializers are exercised.
        for (int encoding : new int[] { Globals.ENCODING_AMF0, Globals.ENCODING_AMF3 }) {
            TCCommand cmd = new TCCommand(encoding);
            cmd.setMethodName("connect");
            cmd.setTrxID(1);
            cmd.setResponseData("app", "fcsjtest");
            cmd.setResponseData("objectEncoding", encoding);
            cmd.setUserArg("user");
            cmd.setUserArg(new String[] { "a", "b" });
            // A null argument still counts: four arguments are set and four are parsed, with index
            // 2 null.
            cmd.setUserArg(null);
            cmd.setUserArg(true);
            TCCommand parsed = roundTrip(cmd, encoding);
            assertEquals("connect", parsed.getMethodName());
            // Transaction ids come back as doubles, so 1 reads as 1.0.
            assertEquals(1.0, parsed.getTrxID());
            assertEquals("fcsjtest", ((Map<?, ?>) parsed.getCmdData()).get("app"));
            assertEquals(4, parsed.getNumArgs());
            assertEquals("user", parsed.getArg(0));
            // With encoding value 0 the string array comes back as String[], and otherwise as
            // Object[], so the cast follows the encoding.
            assertArrayEquals(new Object[] { "a", "b" }, encoding == 0 ? (String[]) parsed.getArg(1) : (Object[]) parsed.getArg(1));
            assertNull(parsed.getArg(2));
            assertEquals(true, parsed.getArg(3));
            // Asking for an index past the last argument gives null.
            assertNull(parsed.getArg(4));
        }
    }

    @Test
    public void resultAndErrorCarryTheValueOrTheInfoObject()
    {
        TCCommand result = new TCCommand(0);
        result.setTrxID(7);
        // A success response is named "_result" and carries no command object, so getCmdData reads
        // null.
        result.setResponseSuccess();
        // 86400000 ms is one day after the epoch; it must come back as an equal Date.
        result.setUserArg(new Date(86400000L));
        TCCommand parsed = roundTrip(result, 0);
        assertEquals("_result", parsed.getMethodName());
        assertNull(parsed.getCmdData());
        assertEquals(new Date(86400000L), parsed.getArg(0));

        TCCommand error = new TCCommand(0);
        error.setTrxID(8);
        error.setResponseFailure();
        // The info object comes back as a map with level, code and description keys.
        error.setInfoObj("error", "NetConnection.Call.Failed", "Invalid method name x");
        parsed = roundTrip(error, 0);
        assertEquals("_error", parsed.getMethodName());
        assertEquals(8.0, parsed.getTrxID());
        Map<?, ?> info = (Map<?, ?>) parsed.getArg(0);
        assertEquals("error", info.get("level"));
        assertEquals("NetConnection.Call.Failed", info.get("code"));
        assertEquals("Invalid method name x", info.get("description"));

        TCCommand longString = new TCCommand(0);
        longString.setResponseSuccess();
        // 70000 characters is more than the 65535 that a short AMF0 string length can hold, so the
        // long-string form is used; the "after" argument shows that reading resumes at the right
        // offset.
        String text = new String(new char[70000]).replace('\0', 'x');
        longString.setUserArg(text);
        longString.setUserArg("after");
        parsed = roundTrip(longString, 0);
        assertEquals(text, parsed.getArg(0));
        assertEquals("after", parsed.getArg(1));

        // No setTrxID call was made, so the id is written and read back as 0.
        TCCommand noTrx = new TCCommand(0);
        noTrx.setMethodName("publish");
        assertEquals(0.0, roundTrip(noTrx, 0).getTrxID());
    }

    @Test
    public void repeatedObjectsReadBackAsTheSameValues()
    {
        // Registers the alias so that typed objects parse back as Point; the finally block
        // unregisters it so other tests see no alias.
        NetConnection.registerClass("test.Point", Point.class);
        try {
            Map<String, Object> first = new HashMap<String, Object>();
            first.put("j", 2.0);
            Map<String, Object> once = new HashMap<String, Object>();
            once.put("k", 1.0);
            Point p = new Point();
            p.x = 3;
            p.n = 4;
            TCCommand cmd = new TCCommand(0);
            cmd.setMethodName("echo");
            cmd.setResponseData("app", "fcsjtest");
            cmd.setUserArg(first);
            // The same Point twice and the same map twice; after parsing, assertSame shows that
            // each pair resolves to a single instance.
            cmd.setUserArg(new Object[] { p, p, once, once });
            TCCommand parsed = roundTrip(cmd, 0);
            assertEquals(first, parsed.getArg(0));
            Object[] back = (Object[]) parsed.getArg(1);
            assertEquals(3.0, ((Point) back[0]).x, 0);
            assertEquals(4, ((Point) back[0]).n);
            assertSame(back[0], back[1]);
            assertEquals(once, back[2]);
            assertSame(back[2], back[3]);
        } finally {
            NetConnection.unregisterClass("test.Point", Point.class);
        }
    }

    @Test
    public void arraysWithNullsSkippedReferencesAndBadLengthsReadSafely()
    {
        TCCommand cmd = new TCCommand(0);
        cmd.setResponseSuccess();
        cmd.setUserArg(new Object[] { 1.0, null, 2.0 });
        // The null in the middle of the array keeps its position.
        assertArrayEquals(new Object[] { 1.0, null, 2.0 }, (Object[]) roundTrip(cmd, 0).getArg(0));

        // a reference (two-byte id) skipped, then the string "a"
        TCJavaSerializer js = new TCJavaSerializer(new byte[] { 7, 0, 1, 2, 0, 1, 'a' }, 7, 0);
        // skipVar steps over the reference and its result is asserted as 7; GetVar(false) then
        // reads the value that follows.
        assertEquals(7, js.skipVar());
        assertEquals("a", js.GetVar(false));

        // a long string whose length has the high bit set
        js = new TCJavaSerializer(new byte[] { 12, (byte) 0x80, 0, 0, 0, 'a' }, 6, 0);
        // A length with its high bit set makes GetVar return END_MARKER.
        assertSame(TCJavaSerializer.END_MARKER, js.GetVar(false));

        TCMessage msg = new TCMessage(16);
        msg.writeString("ab");
        msg.terminateString();
        assertEquals(3, msg.getMsgLen());
    }

    @Test
    public void anUnregisteredChunkContextSendsNoMore()
    {
        TCChunkOutputStream out = new TCChunkOutputStream();
        out.fAckState.fbState = 3; // past the handshake
        // The writer callback reports every write as complete by returning the length it is given.
        out.SetCallbacks((context, buffer, offset, length) -> length, null);
        List<Integer> fetched = new ArrayList<Integer>();
        TChunkContext[] contexts = new TChunkContext[2];
        for (int i = 0; i < 2; i++) {
            final int id = i;
            contexts[i] = new TChunkContext();
            // Each context's fetch callback records its index and returns a one-byte command
            // message.
            contexts[i].SetCallbacks((context, priority, streamId, time) -> {
                fetched.add(id);
                return new TCMessage(Globals.kMsgCmd, 0, new byte[] { 1 });
            }, null);
            out.Register(contexts[i], 1, i);
        }
        // Only context 1 stays registered, so over ten writes context 0 must never be fetched
        // from.
        out.Unregister(contexts[0]);
        boolean[] didWrite = { false };
        for (int i = 0; i < 10; i++)
            out.WriteMessage(didWrite);
        assertTrue(fetched.contains(1));
        assertFalse(fetched.contains(0));
    }

    @Test
    public void aResetInsideAChunkHeaderReadsTheNextMessage()
    {
        ByteBuffer wire = ByteBuffer.allocate(4096);
        TCChunkInputStream in = new TCChunkInputStream();
        in.SetCallbacks((context, buffer, offset, length, remaining) -> {
            int n = Math.min(length, wire.remaining());
            wire.get(buffer, offset, n);
            remaining[0] = n < length;
            return n;
        }, null);
        // A no-op ack callback gives the stream's acknowledgement events a receiver.
        in.GetAckContext().SetCallbacks((context, event, arg1, arg2) -> { }, null);
        // the handshake, then the first bytes of a chunk header
        wire.put((byte) 3).put(new byte[3072]).put(new byte[] { 3, 0, 0 }).flip();
        boolean[] remaining = { true };
        // The three header bytes cannot complete a message, so ReadMessage returns null.
        assertNull(in.ReadMessage(remaining));
        // Reset discards the half-read header, so the next bytes begin a new chunk.
        in.Reset();
        // chunk stream 3, full header: time 0, length 1, type 20, message stream 0; then the byte
        wire.clear();
        wire.put(new byte[] { 3, 0, 0, 0, 0, 0, 1, 20, 0, 0, 0, 0, 5 }).flip();
        // A complete one-byte message of type 20 with payload 5.
        TCMessage msg = in.ReadMessage(remaining);
        assertEquals(20, msg.getMsgID());
        assertEquals(5, msg.getMsgBuffer()[0]);
    }
}
