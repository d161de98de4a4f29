package com.lanvadex.fcs.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.NetConnectionTest.Point;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Commands built, serialized and parsed back, as the transport and the dispatcher use them. */
public class TCCommandTest
{
    static TCCommand roundTrip(TCCommand cmd, int encoding)
    {
        TCMessage msg = cmd.getCommandResponse();
        assertEquals(Globals.kMsgCmd, msg.getMsgID());
        return new TCCommand(msg, encoding);
    }

    @Test
    public void connectCarriesItsCommandObjectAndArguments()
    {
        for (int encoding : new int[] { Globals.ENCODING_AMF0, Globals.ENCODING_AMF3 }) {
            TCCommand cmd = new TCCommand(encoding);
            cmd.setMethodName("connect");
            cmd.setTrxID(1);
            cmd.setResponseData("app", "fcsjtest");
            cmd.setResponseData("objectEncoding", encoding);
            cmd.setUserArg("user");
            cmd.setUserArg(new String[] { "a", "b" });
            cmd.setUserArg(null);
            cmd.setUserArg(true);
            TCCommand parsed = roundTrip(cmd, encoding);
            assertEquals("connect", parsed.getMethodName());
            assertEquals(1.0, parsed.getTrxID());
            assertEquals("fcsjtest", ((Map<?, ?>) parsed.getCmdData()).get("app"));
            assertEquals(4, parsed.getNumArgs());
            assertEquals("user", parsed.getArg(0));
            assertArrayEquals(new Object[] { "a", "b" }, encoding == 0 ? (String[]) parsed.getArg(1) : (Object[]) parsed.getArg(1));
            assertNull(parsed.getArg(2));
            assertEquals(true, parsed.getArg(3));
            assertNull(parsed.getArg(4));
        }
    }

    @Test
    public void resultAndErrorCarryTheValueOrTheInfoObject()
    {
        TCCommand result = new TCCommand(0);
        result.setTrxID(7);
        result.setResponseSuccess();
        result.setUserArg(new Date(86400000L));
        TCCommand parsed = roundTrip(result, 0);
        assertEquals("_result", parsed.getMethodName());
        assertNull(parsed.getCmdData());
        assertEquals(new Date(86400000L), parsed.getArg(0));

        TCCommand error = new TCCommand(0);
        error.setTrxID(8);
        error.setResponseFailure();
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
        String text = new String(new char[70000]).replace('\0', 'x');
        longString.setUserArg(text);
        longString.setUserArg("after");
        parsed = roundTrip(longString, 0);
        assertEquals(text, parsed.getArg(0));
        assertEquals("after", parsed.getArg(1));

        TCCommand noTrx = new TCCommand(0);
        noTrx.setMethodName("publish");
        assertEquals(0.0, roundTrip(noTrx, 0).getTrxID());
    }

    @Test
    public void repeatedObjectsReadBackAsTheSameValues()
    {
        NetConnection.registerClass("test.Point", Point.class);
        try {
            Map<String, Object> first = new HashMap<String, Object>();
            first.put("j", 2.0);
            Map<String, Object> once = new HashMap<String, Object>();
            once.put("k", 1.0);
            Point p = new Point();
            p.x = 3;
            TCCommand cmd = new TCCommand(0);
            cmd.setMethodName("echo");
            cmd.setResponseData("app", "fcsjtest");
            cmd.setUserArg(first);
            cmd.setUserArg(new Object[] { p, p, once, once });
            TCCommand parsed = roundTrip(cmd, 0);
            assertEquals(first, parsed.getArg(0));
            Object[] back = (Object[]) parsed.getArg(1);
            assertEquals(3.0, ((Point) back[0]).x, 0);
            assertSame(back[0], back[1]);
            assertEquals(once, back[2]);
            assertSame(back[2], back[3]);
        } finally {
            NetConnection.unregisterClass("test.Point", Point.class);
        }
    }
}
