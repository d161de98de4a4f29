package com.lanvadex.fcs;

import static org.junit.Assert.assertTrue;

import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The RTMP server stand-in on this machine's ports the sample programs name (1935, admin 1111
 * with admin/admin), TLS on 1936; started once for all tests, as the README starts it, in a class
 * loader of its own so that it shares no class registry with the clients.
 */
public final class Rtmp
{
    public static final int PORT = 1935, ADMIN_PORT = 1111, TLS_PORT = 1936;
    private static boolean started;

    public static synchronized void start() throws Exception
    {
        if (!started) {
            List<URL> path = new ArrayList<URL>();
            for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
                path.add(new File(p).toURI().toURL());
            ClassLoader own = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            own.loadClass("rtmpserver.MediaServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {
                "-port", "" + PORT, "-admin", "" + ADMIN_PORT, "admin", "admin", "-tls", "" + TLS_PORT, "target/rtmps.p12", "password" });
            started = true;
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
