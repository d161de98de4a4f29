/*
 * Unit tests for the util package. Thread pools run tasks, Util.parseURI splits rtmp addresses,
 * and LowResAlarm fires, re-arms, removes, renews and stops alarms in time order. FCSJProperties
 * returns typed values, or throws FCSJPropsException for missing or malformed ones. Only the alarm
 * test depends on wall-clock timing.
 */
package com.lanvadex.fcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** LowResAlarm, thread pools, addresses and FCSJProperties. */
public class UtilTest
{
    @Test
    public void defaultAndSizedPoolsRunTasks() throws Exception
    {
        // One count per pool, so the await succeeds only if both the shared pool and a new sized
        // pool ran their task.
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(2);
        ThreadPool.get().addTask(ran::countDown);
        new ThreadPool(1, 2, 100).addTask(ran::countDown);
        assertTrue(ran.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void addressesGiveHostPortAndApplication()
    {
        Util.URI uri = Util.parseURI("rtmp://localhost:1935/app/inst");
        assertEquals("localhost", uri.host);
        assertEquals(1935, uri.port);
        assertEquals("app/inst", uri.app);
        uri = Util.parseURI("rtmp://localhost/app/a:b");
        assertEquals("localhost", uri.host);
        // With no port in the address, port is -1; a colon inside the application path stays part
        // of app.
        assertEquals(-1, uri.port);
        assertEquals("app/a:b", uri.app);
    }

    @Test
    public void alarmsFireReArmRenewAndAreRemoved() throws Exception
    {
        LowResAlarm alarms = new LowResAlarm(2);
        List<Object> fired = new CopyOnWriteArrayList<Object>();
        // Returns 1000 to fire again a second later until "again" has fired twice, then 0 to stop.
        Alarmable twice = (alarm, time, passthru) -> {
            fired.add(passthru);
            return fired.stream().filter("again"::equals).count() < 2 ? 1000 : 0;
        };
        Alarmable once = (alarm, time, passthru) -> {
            // Every firing time handed to this callback must be a whole multiple of 1000 ms.
            assertTrue(time % 1000 == 0);
            fired.add(passthru);
            return 0;
        };
        long start = System.currentTimeMillis();
        alarms.createAlarm(twice, 500, "again");
        alarms.createAlarm(once, java.util.Calendar.getInstance(), "now");
        Alarm removed = alarms.createAlarm(once, 1000, "removed");
        // Removed before it is due, so "removed" must never appear.
        alarms.removeAlarm(removed);
        Alarm renewed = alarms.createAlarm(once, 1000, "renewed");
        // Renewed to 3000 ms, which puts it after both "again" firings, at about 500 and 1500 ms.
        alarms.renewAlarm(renewed, 3000);
        // Polls for up to 100 × 50 ms = 5 s, until four firings have been seen.
        for (int i = 0; i < 100 && fired.size() < 4; i++)
            Thread.sleep(50);
        // The replace accepts "now" and the first "again" in either order, since both fall due
        // early.
        assertEquals("[again, now, again, renewed]", fired.toString().replace("[now, again", "[again, now"));
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // After kill nothing more fires, so the count stays at 4 through the 1.5 s sleep.
        alarms.kill();
        Thread.sleep(1500);
        assertEquals(4, fired.size());
    }

    @Test
    public void propertiesGiveTypedValuesAndRefuseBadOnes() throws Exception
    {
        // Reads the shared configuration, where the max-threads key suffixed with the worker name
        // holds 4.
        assertEquals(4, FCSJProperties.getConfigProps().getIntValue(FCSJProperties.PROP_MAX_THREADS + ".FCSj_Worker"));
        FCSJProperties props = new FCSJProperties();
        props.setIntValue("i", 12);
        props.setLongValue("l", 1L << 40);
        props.setStringValue("b", "Yes");
        props.setStringValue("off", "off");
        props.setStringValue("bad", "12x");
        assertEquals(12, props.getIntValue("i"));
        assertEquals(7, props.getIntValue("missing", 7));
        assertEquals(1L << 40, props.getLongValue("l", 0));
        // "Yes" reads as true, and "off" reads as false even with a default of true.
        assertTrue(props.getBooleanValue("b"));
        assertFalse(props.getBooleanValue("off", true));
        assertEquals("dflt", props.getStringValue("missing", "dflt"));
        // "b" selects two of the five keys, b and bad; "of" selects off.
        assertEquals(2, props.keySet("b").size());
        assertEquals("off", props.getAll("of").get("off"));
        // With no default, a missing key and the unparsable "12x" both throw.
        for (String key : new String[] { "missing", "bad" }) {
            try {
                props.getIntValue(key);
                fail(key);
            } catch (FCSJPropsException expected) {
            }
        }
        try {
            // A default covers a missing key but not a malformed value, which still throws.
            props.getIntValue("bad", 1);
            fail("bad with default");
        } catch (FCSJPropsException expected) {
        }
        try {
            props.getBooleanValue("bad", false);
            fail("bad boolean");
        } catch (FCSJPropsException expected) {
        }
        try {
            props.getLongValue("missing");
            fail("missing long");
        } catch (FCSJPropsException expected) {
        }
    }
}
