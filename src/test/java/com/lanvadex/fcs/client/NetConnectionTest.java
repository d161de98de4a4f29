package com.lanvadex.fcs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvadex.fcs.Rtmp;
import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.MethodStats;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.util.FCSJProperties;
import com.lanvadex.fcs.util.ThreadPool;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import rtmpserver.MediaServer;

/** Connections, calls both ways, encodings, rtmps and stats against the server stand-in. */
public class NetConnectionTest
{
    /** Answers the calls the server makes on this client. */
    public static class Sink implements OnRemoteCallHandler
    {
        /**
         * The server passes calls on to this sink by method name; echo and pair carry values back
         * so round trips can be compared.
         */
        public Object echo(Object value)
        {
            return value;
        }

        public Object[] pair(Object a, Object b)
        {
            return new Object[] { a, b };
        }

        /**
         * Called with 21, it returns the int 42, which comes back to the caller as the number
         * 42.0.
         */
        public int twice(int x)
        {
            return 2 * x;
        }

        public Object ping()
        {
            return "pong";
        }

        /**
         * Sleeps 1.5 s, well past the 300 ms call timeout set in callsGetResultsErrorsAndTimeouts.
         */
        public Object slow() throws InterruptedException
        {
            Thread.sleep(1500);
            return "late";
        }

        /**
         * unknown throws, which the caller sees as NetConnection.Call.Failed; any other unmatched
         * name yields "resolved" and the name.
         */
        public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException
        {
            if (methodName.equals("unknown"))
                throw new NoSuchMethodException(methodName);
            return "resolved " + methodName;
        }
    }

    /**
     * Registered under the alias test.Point to check typed objects in AMF0.
     */
    public static class Point
    {
        public double x;
        public double y;
        public int n;
    }

    @BeforeClass
    public static void server() throws Exception
    {
        Rtmp.start();
    }

    /**
     * Sets the encoding and registers the Sink before connectWait, which returns once the
     * connection is up.
     */
    static SyncNetConnection connected(String url, int encoding) throws Exception
    {
        SyncNetConnection nc = new SyncNetConnection();
        nc.SetObjectEncoding(encoding);
        nc.registerSink(new Sink());
        nc.connectWait(url);
        return nc;
    }

    @Test
    public void connectReportsSuccessFailureRejectionAndClose() throws Exception
    {
        Rtmp.Recorder ok = new Rtmp.Recorder();
        NetConnection nc = new NetConnection();
        nc.registerSink(ok);
        nc.connect(Rtmp.url("fcsjtest"), "arg");
        Rtmp.await("success", () -> ok.has("NetConnection.Connect.Success"));
        assertTrue(nc.isConnected());
        nc.close();
        Rtmp.await("closed", () -> ok.has("NetConnection.Connect.Closed"));
        assertFalse(nc.isConnected());

        // A non-rtmp scheme and a port with no listener both end in NetConnection.Connect.Failed.
        for (String bad : new String[] { "http://localhost/fcsjtest", "rtmp://localhost:1/fcsjtest" }) {
            Rtmp.Recorder failed = new Rtmp.Recorder();
            NetConnection nc2 = new NetConnection();
            nc2.registerSink(failed);
            nc2.connect(bad);
            Rtmp.await("failed " + bad, () -> failed.has("NetConnection.Connect.Failed"));
        }

        SyncNetConnection admin = new SyncNetConnection();
        try {
            // A wrong admin password makes connectWait throw RemoteException with the Rejected
            // code.
            admin.connectWait("rtmp://localhost:" + Rtmp.ADMIN_PORT + "/admin", "admin", "wrong");
            fail("admin connect with a wrong password");
        } catch (SyncNetConnection.RemoteException e) {
            assertEquals("NetConnection.Connect.Rejected", e.statusInfo.getCode());
        }
    }

    @Test
    public void callsGetResultsErrorsAndTimeouts() throws Exception
    {
        SyncNetConnection nc = connected(Rtmp.url("fcsjtest"), 0);
        Rtmp.Recorder handler = new Rtmp.Recorder();
        // Three calls share one recorder; their answers may arrive in any order, so the checks use
        // has rather than positions.
        nc.call("echo", handler, "hello");
        nc.call("unknown", handler);
        nc.call("ping", handler);
        Rtmp.await("three answers", () -> handler.events.size() == 3);
        assertTrue(handler.events.toString(), handler.has("hello"));
        assertTrue(handler.events.toString(), handler.has("NetConnection.Call.Failed"));
        assertTrue(handler.events.toString(), handler.has("pong"));

        try {
            nc.callWait("unknown");
            fail("unknown method");
        } catch (SyncNetConnection.RemoteException e) {
            assertEquals("NetConnection.Call.Failed", e.statusInfo.getCode());
        }
        // The 300 ms timeout expires before slow returns, giving a RemoteException described as
        // Call timed out.
        nc.setCallTimeout(300);
        try {
            nc.callWait("slow");
            fail("timeout");
        } catch (SyncNetConnection.RemoteException e) {
            assertEquals("Call timed out.", e.statusInfo.getDescription());
        }
        nc.close();

        // a dispatcher given its worker pool still takes ping replies
        NetConnection pooled = new NetConnection();
        // The dispatcher is replaced before sinks are registered and the connection opened.
        pooled._messageDispatcher = new MessageDispatcher(ThreadPool.get("FCSj_Worker"));
        Rtmp.Recorder ping = new Rtmp.Recorder();
        pooled.registerSink(new Sink());
        pooled.registerSink(ping);
        pooled.connect(Rtmp.url("fcsjtest"));
        Rtmp.await("connected", () -> ping.has("NetConnection.Connect.Success"));
        pooled.call("ping", ping);
        Rtmp.await("pong", () -> ping.has("pong"));
        pooled.close();
    }

    @Test
    public void serverCallsReachSinkMethodsWithWidenedNumbersOrOnResolve() throws Exception
    {
        SyncNetConnection nc = connected(Rtmp.url("fcsjtest"), 0);
        // MethodStats is static and shared across tests, so the count is taken as a baseline; it
        // is null until twice has been dispatched.
        long before = MethodStats.getMethodStat("twice") == null ? 0 : MethodStats.getMethodStat("twice").count;
        assertEquals(42.0, nc.callWait("twice", 21));
        assertEquals("resolved other", nc.callWait("other", 1, "b"));
        assertEquals(before + 1, MethodStats.getMethodStat("twice").count);
        assertTrue(MethodStats.getMethodStat("twice").max >= MethodStats.getMethodStat("twice").min);
        // A null name gives overall stats, a pool name its own stats, and an unknown name null.
        assertTrue(nc.getStats(null).threads > 0);
        assertNotNull(nc.getStats("fcsj.tpool.io"));
        assertNull(nc.getStats("other"));
        nc.close();
    }

    @Test
    public void objectsTravelInAmf0Amf3AndAsRegisteredTypes() throws Exception
    {
        // The mapping is removed in finally so that later tests do not see it.
        NetConnection.registerClass("test.Point", Point.class);
        try {
            for (int encoding : new int[] { 0, 3 }) {
                SyncNetConnection nc = connected(Rtmp.url("fcsjtest"), encoding);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", "value");
                map.put("n", 1.5);
                // The map holds only a String and a Double, so it compares equal after the round
                // trip in both encodings.
                Object[] pair = (Object[]) nc.callWait("pair", map, "after");
                assertEquals(map, pair[0]);
                assertEquals("after", pair[1]);
                if (encoding == 0) {
                    Point p = new Point();
                    p.x = 1;
                    p.y = 2;
                    Object back = nc.callWait("echo", p);
                    assertTrue(back instanceof Point);
                    assertEquals(2.0, ((Point) back).y, 0);
                }
                nc.close();
            }
        } finally {
            NetConnection.unregisterClass("test.Point", Point.class);
        }
    }

    @Test
    public void rtmpsTrustsTheKeystoreThatFcsjPropertiesNames() throws Exception
    {
        assertEquals("target/rtmps.p12", FCSJProperties.getConfigProps().getStringValue(FCSJProperties.PROP_KEYSTORE_PATH));
        SyncNetConnection nc = connected("rtmps://localhost:" + Rtmp.TLS_PORT + "/fcsjtest", 0);
        assertEquals("over tls", nc.callWait("echo", "over tls"));
        nc.close();
    }

    static Set<Thread> handshakeThreads()
    {
        // Matches threads named like default executor workers, pool-N-thread-M.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).collect(Collectors.toSet());
    }

    @Test
    public void rtmpsHandshakeLeavesNoThreadAndAServerCloseIsReported() throws Exception
    {
        // After the TLS call and a 1 s pause, every such thread must already have existed before
        // the connection.
        Set<Thread> before = handshakeThreads();
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MediaServer server = new MediaServer();
        server.listenTls(port, "target/rtmps.p12", "password");
        Rtmp.Recorder status = new Rtmp.Recorder();
        SyncNetConnection nc = connected("rtmps://localhost:" + port + "/fcsjtest", 0);
        nc.registerSink(status);
        assertEquals("over tls", nc.callWait("echo", "over tls"));
        Thread.sleep(1000);
        assertTrue("handshake threads ended", before.containsAll(handshakeThreads()));
        // Stopping this server closes the connection from its side, which the recorder registered
        // after connecting sees as Connect.Closed.
        server.stop();
        Rtmp.await("closed", () -> status.has("NetConnection.Connect.Closed"));
    }
}
