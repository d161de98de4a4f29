/*
 * Runs the sample programs and the version printer through their main or test entry points, with
 * System.out teed into a buffer that each test searches. capture replaces System.out before each
 * test and restore puts it back afterwards, so one test's output stays out of the next test's
 * buffer. Programs that keep running are started on their own thread, awaited on printed text,
 * then interrupted and joined.
 */
package com.lanvadex.fcs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.com.adobe.connectpro.GetVersionCode;

import com.lanvadex.fcs.Rtmp;
import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.NetStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sample programs and GetVersionCode, run as their mains run them, against the server stand-in. */
public class ProgramsTest
{
    /**
     * The real stdout, kept so it can be restored and so captured output still shows live.
     */
    private PrintStream original;
    private ByteArrayOutputStream out;

    @BeforeClass
    public static void server() throws Exception
    {
        Rtmp.start();
    }

    @Before
    public void capture()
    {
        original = System.out;
        out = new ByteArrayOutputStream();
        // Each byte goes to the buffer under its lock and also to the real stdout; autoflush is
        // on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b)
            {
                // Program threads write while the test thread calls printed(), so both sides lock
                // the buffer.
                synchronized (out) {
                    out.write(b);
                }
                original.write(b);
            }
        }, true));
    }

    @After
    public void restore()
    {
        System.setOut(original);
    }

    private String printed()
    {
        synchronized (out) {
            return out.toString();
        }
    }

    @Test
    public void getVersionCodePrintsTheVersion()
    {
        GetVersionCode.main(new String[0]);
        // Matches a whole line, so a longer line that merely contains the version would not pass.
        assertTrue(printed(), java.util.Arrays.asList(printed().split("\n")).contains("2.6.8"));
    }

    @Test
    public void syncNCTestGetsIOStatsFromTheAdminListener() throws Exception
    {
        SyncNCTest.main(new String[0]);
        assertTrue(printed(), printed().contains("NetConnection.Connect.Success"));
        // (?s) lets .* span line breaks; the pattern expects a printed result map that contains
        // data and total_connects.
        assertTrue(printed(), printed().matches("(?s).*after nc call, result: \\{.*data=\\{.*total_connects=.*"));
    }

    @Test
    public void serviceTestAnswersWelcomeAndOnRequestAndGetsItsResults() throws Exception
    {
        ServiceTest.main(new String[0]);
        // ServiceTest keeps printing after main returns; this waits until the Welcome call for
        // "fooserve" has been printed.
        Rtmp.await("third connection", () -> printed().contains("Server called Welcome( \"fooserve\" )"));
        String s = printed();
        assertTrue(s, s.contains("[Incoming Remote Call] onRequest with foobar rtmp://localhost:1935/registry/foobar"));
        assertTrue(s, s.contains("server call Hello( World ) returned null"));
        assertTrue(s, s.contains("server call GoodBye( World ) returned null"));
        assertTrue(s, !s.contains("Communication problem"));
    }

    @Test
    public void callTestGetsItsResultAndPublishesToAPlayer() throws Exception
    {
        NetConnection nc = new NetConnection();
        // The test plays live1 itself so that it can see the messages CallTest publishes.
        nc.connect(Rtmp.url("fcsjtest"));
        NetStream player = new NetStream(nc);
        List<Object> received = new CopyOnWriteArrayList<Object>();
        // Records each call as "name:first,second"; declaring no named methods means every call
        // reaches onResolve.
        class Foo implements com.lanvadex.fcs.common.OnRemoteCallHandler {
            public Object onResolve(String m, Object[] args) throws NoSuchMethodException
            {
                received.add(m + ":" + args[0] + "," + args[1]);
                return null;
            }
        }
        player.registerSink(new Foo());
        Rtmp.Recorder statuses = new Rtmp.Recorder();
        player.registerSink(statuses);
        player.play("live1");
        Rtmp.await("playing", () -> statuses.has("NetStream.Play.Start"));

        // Runs CallTest on its own thread so the test can watch its output, then stop it by
        // interrupt.
        Thread program = new Thread(() -> new CallTest().test());
        program.start();
        Rtmp.await("three foo messages", () -> received.size() == 3);
        // The three foo messages must arrive in the order they were sent.
        assertEquals("[foo:bar,baz, foo:bar1,baz1, foo:bar2,baz2]", received.toString());
        String s = printed();
        assertTrue(s, s.contains("method0\n\tstr = Hello World!"));
        assertTrue(s, s.contains("method0 returned null"));
        assertTrue(s, s.contains("NetStream.Publish.Start"));
        assertTrue(s, s.contains("NetStream.Play.Start Started playing clip0"));
        program.interrupt();
        program.join(10000);
        nc.close();
    }

    @Test
    public void sharedObjectTestSetsAndReadsBackItsProperties() throws Exception
    {
        Thread program = new Thread(() -> new SharedObjectTest().test());
        program.start();
        // Waits for the prop2 success before checking the other lines.
        Rtmp.await("both successes", () -> printed().contains("{success, prop2, null}"));
        String s = printed();
        assertTrue(s, s.contains("{clear, null, null}"));
        assertTrue(s, s.contains("prop1 -> ABCDEFG"));
        assertTrue(s, s.contains("prop2 -> UVWXYZ"));
        assertTrue(s, s.contains("{success, prop1, null}"));
        program.interrupt();
        program.join(10000);
        // Checked after join, once the interrupted program has printed its close message.
        assertTrue(printed().contains("Closed com.lanvadex.fcs.client.SharedObject"));
    }
}
