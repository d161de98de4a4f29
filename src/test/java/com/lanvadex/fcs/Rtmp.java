package com.lanvadex.fcs;

import static org.junit.Assert.assertTrue;

import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import rtmpserver.MediaServer;

/**
 * The RTMP server stand-in on this machine's ports the sample programs name (1935, admin 1111
 * with admin/admin), TLS on 1936; started once for all tests.
 */
public final class Rtmp
{
    public static final int PORT = 1935, ADMIN_PORT = 1111, TLS_PORT = 1936;
    private static MediaServer server;

    public static synchronized void start() throws Exception
    {
        if (server == null) {
            server = new MediaServer();
            server.listen(new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress()), false);
            server.listenAdmin(ADMIN_PORT, "admin", "admin");
            server.listenTls(TLS_PORT, "target/rtmps.p12", "password");
        }
    }

    public static String url(String app)
    {
        return "rtmp://localhost:" + PORT + "/" + app;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /** Records status codes and results. */
    public static class Recorder implements OnStatusHandler, OnResultHandler
    {
        public final List<Object> events = new CopyOnWriteArrayList<Object>();

        public void onStatus(StatusInfo info)
        {
            events.add(info.getCode());
        }

        public void onResult(Object result)
        {
            events.add(result == null ? "null" : result);
        }

        public boolean has(Object event)
        {
            return events.contains(event);
        }
    }
}
