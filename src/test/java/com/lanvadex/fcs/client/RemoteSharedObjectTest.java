/*
 * Tests remote shared objects. Two connections to the sotest application each get a SharedObject
 * named "room", register a Sink and connect. Both sinks' sync events are then checked as the test
 * sets properties singly and in a batch, broadcasts a message, deletes a property, races two
 * writers with auto-update off, and closes one side. The second test gives the object a Memory
 * storage and checks that flush writes the slots and the name into it and that remove reaches it.
 * It then seeds the storage with a slot in the kWait state and checks that connecting sends that
 * slot to the server. Events are recorded as "code name", so the clear on joining shows as "clear
 * null".
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvadex.fcs.Rtmp;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnSyncHandler;
import com.lanvadex.fcs.common.SyncInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two clients share one remote shared object through the server stand-in. */
public class RemoteSharedObjectTest
{
    /** Records sync events as "code name" and the messages sent to the object. */
    public static class Sink implements OnSyncHandler, OnMessageHandler, OnRemoteCallHandler
    {
        /**
         * Copy-on-write because sync callbacks arrive on other threads while the test polls the
         * list.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        /**
         * Each element is cast to SyncInfo; one callback can carry several entries, for instance
         * from a single setProperties of four properties.
         */
        public void onSync(List<Object> list)
        {
            for (Object o : list)
                events.add(((SyncInfo) o).getCode() + " " + ((SyncInfo) o).getName());
        }

        /**
         * Invoked by name when send("hello", ...) reaches the object; the sender's sink and the
         * other client's sink both receive it.
         */
        public void hello(String who)
        {
            events.add("hello " + who);
        }

        public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException
        {
            // Throws for every name, so no method is resolved dynamically.
            throw new NoSuchMethodException(methodName);
        }

        public boolean onMessage(Message message)
        {
            return false;
        }

        public void onUnhandledMessage(Message message)
        {
        }
    }

    /** Client-side storage kept in memory. */
    static class Memory implements SharedObject.Storage
    {
        /**
         * Holds whatever store last received, and load returns it; the second test also seeds it
         * by hand before getRemote.
         */
        SharedObject.Data data;
        /**
         * Set by remove, so the test can see that SharedObject.remove reached this storage.
         */
        boolean removed;

        public SharedObject.Data load()
        {
            return data;
        }

        public void store(SharedObject.Data d)
        {
            data = d;
        }

        public void remove()
        {
            removed = true;
        }
    }

    @BeforeClass
    public static void server() throws Exception
    {
        Rtmp.start();
    }

    @Test
    public void changesSuccessesRejectsDeletesAndMessagesReachBothClients() throws Exception
    {
        // the two clients name the server differently, so each gets its own local instance
        SyncNetConnection ncA = new SyncNetConnection();
        ncA.connectWait("rtmp://localhost:" + Rtmp.PORT + "/sotest");
        SyncNetConnection ncB = new SyncNetConnection();
        ncB.connectWait("rtmp://127.0.0.1:" + Rtmp.PORT + "/sotest");
        SharedObject a = SharedObject.getRemote("room", ncA.getURI(), SharedObject.ON_SERVER_ONLY);
        // The same name and URI give back the same instance.
        assertSame(a, SharedObject.getRemote("room", ncA.getURI(), SharedObject.ON_SERVER_ONLY));
        // A name containing ':' is refused with null.
        assertNull(SharedObject.getRemote("bad:name", ncA.getURI(), null));
        SharedObject b = SharedObject.getRemote("room", ncB.getURI(), SharedObject.ON_SERVER_ONLY);
        Sink sa = new Sink(), sb = new Sink();
        a.registerSink(sa);
        b.registerSink(sb);
        a.connect(ncA);
        b.connect(ncB);
        // Joining gives each sink a clear event with a null name before any property work.
        Rtmp.await("both joined", () -> sa.events.contains("clear null") && sb.events.contains("clear null"));

        a.setProperty("p", "v1");
        // The writer's sink sees "success" for its own change, while the other client's sink sees
        // "change".
        Rtmp.await("p", () -> sa.events.contains("success p") && sb.events.contains("change p"));
        assertEquals("v1", b.getProperty("p"));

        Map<Object, Object> props = new HashMap<Object, Object>();
        props.put("q", 1.0);
        props.put("r", "two");
        Map<String, Object> n1 = new HashMap<String, Object>(), n2 = new HashMap<String, Object>();
        n1.put("k", 1.0);
        n2.put("j", 2.0);
        props.put("x", new Object[] { n1, n1 });
        props.put("y", new Object[] { n2, n2 });
        // One call sends four properties; arrays that repeat the same map read back equal on the
        // other client.
        b.setProperties(props);
        Rtmp.await("q to y", () -> sa.events.contains("change q") && sa.events.contains("change r")
                && sa.events.contains("change x") && sa.events.contains("change y"));
        assertEquals("two", a.getProperty("r"));
        assertArrayEquals(new Object[] { n1, n1 }, (Object[]) a.getProperty("x"));
        assertArrayEquals(new Object[] { n2, n2 }, (Object[]) a.getProperty("y"));

        a.send("hello", new Object[] { "all" });
        Rtmp.await("message", () -> sa.events.contains("hello all") && sb.events.contains("hello all"));

        // Setting null deletes the property, and both sides then read null.
        a.setProperty("p", null);
        Rtmp.await("delete", () -> sb.events.contains("delete p"));
        assertNull(b.getProperty("p"));
        assertNull(a.getProperty("p"));

        // B's auto-update is off while both clients write q; the test expects B's write to be
        // rejected and B to end up holding A's value, "theirs".
        b.setAutoUpdate(false);
        b.setProperty("q", "mine");
        a.setProperty("q", "theirs");
        Rtmp.await("reject", () -> sb.events.contains("reject q"));
        assertEquals("theirs", b.getProperty("q"));

        // After A closes, B's new property is acknowledged to B, but A's sink must not see it
        // change.
        a.close();
        b.setAutoUpdate(true);
        b.setProperty("s", "after");
        Rtmp.await("s", () -> sb.events.contains("success s"));
        // Gives any late change event on A time to appear before its absence is asserted.
        Thread.sleep(200);
        assertTrue(sa.events.toString(), !sa.events.contains("change s"));
        b.close();
        ncA.close();
        ncB.close();
    }

    @Test
    public void clientStorageIsFlushedAndRemoved() throws Exception
    {
        SyncNetConnection nc = new SyncNetConnection();
        nc.connectWait(Rtmp.url("sotest"));
        Memory memory = new Memory();
        // Memory is passed as the persistence argument, where the first test passes
        // ON_SERVER_ONLY.
        SharedObject so = SharedObject.getRemote("saved", nc.getURI(), memory);
        Sink sink = new Sink();
        so.registerSink(sink);
        so.connect(nc);
        Rtmp.await("joined", () -> sink.events.contains("clear null"));
        so.setProperty("k", "kept");
        Rtmp.await("stored", () -> sink.events.contains("success k"));
        // flush writes the current slot values and the object's name into the storage, as the next
        // two assertions read back.
        so.flush();
        assertEquals("kept", memory.data.slots.get("k").value);
        assertEquals("saved", memory.data.name);
        so.close();
        // remove, given the name, URI and storage, reports true and calls the storage's remove.
        assertTrue(SharedObject.remove("saved", nc.getURI(), memory));
        assertTrue(memory.removed);

        // a slot stored while its update was unacknowledged goes out after the next connect
        Map<String, SharedObject.Slot> slots = new HashMap<String, SharedObject.Slot>();
        slots.put("w", new SharedObject.Slot(SharedObject.kWait, "pending"));
        memory.data = new SharedObject.Data("restored", nc.getURI().toString(), 0, 0, slots);
        so = SharedObject.getRemote("restored", nc.getURI(), memory);
        // The same sink is reused, so its list still holds events from the first object; "success
        // w" can only come from the restored slot.
        so.registerSink(sink);
        so.connect(nc);
        Rtmp.await("resent", () -> sink.events.contains("success w"));
        so.close();
        nc.close();
    }
}
