// Stand-in for the RTMP media server the library and its sample programs talk to, which can't be
// had here. It does the server's part of what the clients send, using the library's own chunk
// stream and serializer classes: handshake; connect; createStream, deleteStream, closeStream;
// publish, play, receiveAudio, receiveVideo, pause and seek with their NetStream.* statuses; relay
// of audio, video and data messages from a stream's publisher to its players in the same app
// instance; remote shared objects; calls. Values it passes on (call arguments and results, shared
// object slots and messages) keep the bytes the client sent, so typed objects keep their class
// names whether or not this process registers them. An admin listener accepts app "admin" with
// the right user and password and answers getIOStats from the live counters. The registry app
// calls Welcome and onRequest on "service" clients. Any other call is made on the calling client
// and its answer returned. A TLS listener serves rtmps.
//
// Usage: MediaServer [-port 1935] [-admin PORT USER PASSWORD] [-tls PORT KEYSTORE PASSWORD]
package rtmpserver;

import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TAckProc;
import com.lanvadex.fcs.shared.TCChunkInputStream;
import com.lanvadex.fcs.shared.TCChunkOutputStream;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.shared.TChunkContext;
import com.lanvadex.fcs.shared.TGetMsgProc;
import com.lanvadex.fcs.shared.TReadProc;
import com.lanvadex.fcs.shared.TWriteProc;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MediaServer implements Globals
{
    final List<Client> clients = new CopyOnWriteArrayList<Client>();
    final Map<String, SharedObj> sharedObjects = new HashMap<String, SharedObj>();
    final Map<Integer, Object[]> pendingCalls = new HashMap<Integer, Object[]>();
    final AtomicInteger serverTrx = new AtomicInteger(1 << 20);
    final AtomicLong bytesIn = new AtomicLong(), bytesOut = new AtomicLong();
    final AtomicLong msgIn = new AtomicLong(), msgOut = new AtomicLong();
    final AtomicLong totalConnects = new AtomicLong(), totalDisconnects = new AtomicLong();
    final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    String adminUser, adminPassword;

    public static void main(String[] args) throws Exception
    {
        MediaServer server = new MediaServer();
        int port = 1935;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-admin")) {
                server.listenAdmin(Integer.parseInt(args[i + 1]), args[i + 2], args[i + 3]);
                i += 3;
            } else if (args[i].equals("-tls")) {
                server.listenTls(Integer.parseInt(args[i + 1]), args[i + 2], args[i + 3]);
                i += 3;
            }
        }
        // Listens only on the loopback address, so clients on other hosts cannot reach this stub,
        // unlike a real media server, which accepts remote connections.
        server.listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), false);
        System.out.println("RTMP server stand-in listening on port " + port);
    }

    public void listen(ServerSocket ss, boolean admin)
    {
        listeners.add(ss);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    new Client(ss.accept(), admin).start();
                }
            } catch (IOException closed) {
            }
        }, "listener:" + ss.getLocalPort());
        t.start();
    }

    public void listenAdmin(int port, String user, String password) throws IOException
    {
        adminUser = user;
        adminPassword = password;
        listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), true);
    }

    public void listenTls(int port, String keystore, String password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        listen(ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()), false);
    }

    public void stop() throws IOException
    {
        for (ServerSocket ss : listeners)
            ss.close();
        for (Client c : clients)
            c.socket.close();
    }

    static Map<String, Object> info(String level, String code, String description)
    {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("level", level);
        m.put("code", code);
        m.put("description", description);
        return m;
    }

    /** A stream a client created with createStream. */
    static class StreamState
    {
        int id;
        String name;
        boolean publishing, playing, paused;
        boolean audio = true, video = true;

        StreamState(int id)
        {
            this.id = id;
        }
    }

    /** A remote shared object of one app instance. */
    static class SharedObj
    {
        String name;
        int version = 0;
        Map<String, byte[]> slots = new LinkedHashMap<String, byte[]>();
        Map<Client, Integer> members = new LinkedHashMap<Client, Integer>();
    }

    /** One connection: a reader thread parses messages, a writer thread sends queued ones. */
    class Client extends Thread implements TAckProc, TReadProc, TWriteProc, TGetMsgProc
    {
        final Socket socket;
        final boolean admin;
        final TCChunkInputStream in = new TCChunkInputStream();
        final TCChunkOutputStream out = new TCChunkOutputStream();
        final ConcurrentLinkedQueue<TCMessage> queue = new ConcurrentLinkedQueue<TCMessage>();
        final Map<Integer, StreamState> streams = new HashMap<Integer, StreamState>();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int pos, len;
        int nextStreamId = 1;
        int encoding = 0;
        String app, type, tcUrl;
        boolean connected, kicked, closed;

        Client(Socket socket, boolean admin)
        {
            super("rtmp-client:" + socket.getPort());
            this.socket = socket;
            this.admin = admin;
            in.SetCallbacks(this, this);
            in.GetAckContext().SetCallbacks(this, this);
            out.SetCallbacks(this, this);
            TChunkContext ctx = new TChunkContext();
            ctx.SetCallbacks(this, ctx);
            out.Register(ctx, 10, 2);
        }

        public void run()
        {
            Thread writer = new Thread(this::writeLoop, getName() + ":w");
            writer.start();
            try {
                InputStream is = socket.getInputStream();
                boolean[] remaining = { true };
                while ((len = is.read(buf)) > 0) {
                    pos = 0;
                    bytesIn.addAndGet(len);
                    for (TCMessage m; (m = in.ReadMessage(remaining)) != null; ) {
                        msgIn.incrementAndGet();
                        handle(m);
                    }
                    if (in.HadError())
                        break;
                    in.TriggerAck();
                    kick();
                }
            } catch (Exception e) {
                if (!closed)
                    System.out.println("connection " + getName() + " ended: " + e);
            }
            disconnect();
        }

        void writeLoop()
        {
            try {
                OutputStream os = socket.getOutputStream();
                while (!closed) {
                    boolean[] did = { true };
                    while (did[0])
                        out.WriteMessage(did);
                    if (pending.size() > 0) {
                        os.write(pending.toByteArray());
                        os.flush();
                        bytesOut.addAndGet(pending.size());
                        pending.reset();
                    }
                    synchronized (this) {
                        if (!kicked)
                            wait(50);
                        kicked = false;
                    }
                }
            } catch (Exception e) {
                disconnect();
            }
        }

        synchronized void kick()
        {
            kicked = true;
            notifyAll();
        }

        public int doRead(Object context, byte[] buffer, int offset, int length, boolean[] pbBytesRemaining)
        {
            int n = Math.min(len - pos, length);
            pbBytesRemaining[0] = n < length;
            System.arraycopy(buf, pos, buffer, offset, n);
            pos += n;
            return n;
        }

        public int doWrite(Object context, byte[] buffer, int offset, int length)
        {
            pending.write(buffer, offset, length);
            return length;
        }

        public TCMessage getMessage(Object context, int priority, int[] pStreamID, long[] pTimeStamp)
        {
            TCMessage m = queue.poll();
            if (m != null) {
                pStreamID[0] = m.getStreamID();
                pTimeStamp[0] = m.getMsgTime();
                msgOut.incrementAndGet();
            }
            return m;
        }

        public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
        {
            if (iEvent != evtUserCtrl && out.HandleFlowControlEvent(iEvent, pArg1, pArg2))
                kick();
        }

        void send(TCMessage m, int streamId)
        {
            m.setStreamID(streamId);
            queue.add(m);
            kick();
        }

        /** A TCMessage as the only argument stands for that command's arguments as they were sent. */
        void sendCommand(int streamId, String method, Object trx, Object cmdData, Object... args)
        {
            TCCommand cmd = new TCCommand(encoding);
            cmd.setMethodName(method);
            cmd.setTrxID(trx);
            if (cmdData != null) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) cmdData).entrySet())
                    cmd.setResponseData((String) e.getKey(), e.getValue());
            }
            boolean relayed = args.length == 1 && args[0] instanceof TCMessage;
            for (Object a : relayed ? new Object[0] : args)
                cmd.setUserArg(a);
            TCMessage m = cmd.getCommandResponse();
            if (relayed) {
                TCMessage from = (TCMessage) args[0];
                TCJavaSerializer js = new TCJavaSerializer(from.getMsgBuffer(), from.getMsgLen(), encoding);
                for (int i = 0; i < 3; i++)
                    js.GetVar(false);
                m.write(from.getMsgBuffer(), js.GetPos(), from.getMsgLen() - js.GetPos());
            }
            send(m, streamId);
        }

        void status(int streamId, String level, String code, String description)
        {
            sendCommand(streamId, "onStatus", 0, null, info(level, code, description));
        }

        /** Calls method on this client; its answer goes to the caller of trx, if there is one. */
        void call(String method, Client caller, Object trx, Object[] args)
        {
            int id = serverTrx.getAndIncrement();
            synchronized (pendingCalls) {
                pendingCalls.put(id, new Object[] { caller, trx });
            }
            sendCommand(0, method, id, null, args);
        }

        void handle(TCMessage m) throws IOException
        {
            int sid = m.getStreamID();
            switch (m.getMsgID()) {
            case kMsgCmd:
                command(new TCCommand(m, encoding), m, sid);
                break;
            case kMsgAudio:
            case kMsgVideo:
            case kMsgData:
                relay(m, sid);
                break;
            case kMsgContainer:
                sharedObject(m);
                break;
            default:
                break;
            }
        }

        void command(TCCommand cmd, TCMessage m, int sid) throws IOException
        {
            String method = cmd.getMethodName();
            Object trx = cmd.getTrxID();
            Object[] args = new Object[cmd.getNumArgs()];
            for (int i = 0; i < args.length; i++)
                args[i] = cmd.getArg(i);
            StreamState s = streams.get(sid);
            if ("connect".equals(method)) {
                connect(cmd, args);
            } else if (!connected) {
                return;
            } else if ("_result".equals(method) || "_error".equals(method)) {
                Object[] pending;
                synchronized (pendingCalls) {
                    pending = pendingCalls.remove(((Number) trx).intValue());
                }
                if (pending != null && pending[0] != null)
                    ((Client) pending[0]).sendCommand(0, method, pending[1], null, m);
            } else if ("createStream".equals(method)) {
                int id;
                synchronized (this) {
                    id = nextStreamId++;
                    streams.put(id, new StreamState(id));
                }
                sendCommand(0, "_result", trx, null, id);
            } else if ("deleteStream".equals(method) || "closeStream".equals(method)) {
                int id = "deleteStream".equals(method) ? ((Number) args[0]).intValue() : sid;
                StreamState st = streams.get(id);
                if (st != null)
                    st.publishing = st.playing = false;
                if ("deleteStream".equals(method))
                    streams.remove(id);
            } else if (s != null && "publish".equals(method)) {
                String name = (String) args[0];
                if (findPublisher(name) != null) {
                    status(sid, "error", "NetStream.Publish.BadName", name + " is already published.");
                } else {
                    s.name = name;
                    s.publishing = true;
                    status(sid, "status", "NetStream.Publish.Start", name + " is now published.");
                }
            } else if (s != null && "play".equals(method)) {
                s.name = (String) args[0];
                s.playing = true;
                s.paused = false;
                status(sid, "status", "NetStream.Play.Reset", "Playing and resetting " + s.name + ".");
                status(sid, "status", "NetStream.Play.Start", "Started playing " + s.name + ".");
            } else if (s != null && ("receiveAudio".equals(method) || "receiveVideo".equals(method))) {
                if ("receiveAudio".equals(method))
                    s.audio = (Boolean) args[0];
                else
                    s.video = (Boolean) args[0];
            } else if (s != null && "pause".equals(method)) {
                s.paused = (Boolean) args[0];
                status(sid, "status", s.paused ? "NetStream.Pause.Notify" : "NetStream.Unpause.Notify",
                        (s.paused ? "Pausing " : "Unpausing ") + s.name + ".");
            } else if (s != null && "seek".equals(method)) {
                // Seek is only acknowledged with Seek.Notify; no play position changes and nothing
                // is resent from the new point, unlike a server playing a recorded stream, which
                // resumes from the sought time.
                status(sid, "status", "NetStream.Seek.Notify", "Seeking " + args[0] + " (stream ID: " + sid + ").");
            } else if (admin && "getIOStats".equals(method)) {
                sendCommand(0, "_result", trx, null, ioStats());
            } else {
                // Every other method is sent back as a call to the same client, and that client's
                // answer is returned to it, unlike a real server, which answers such calls from
                // the application's own server-side code.
                call(method, this, trx, new Object[] { m });
            }
        }

        void connect(TCCommand cmd, Object[] args) throws IOException
        {
            Map<?, ?> obj = (Map<?, ?>) cmd.getCmdData();
            app = (String) obj.get("app");
            type = (String) obj.get("type");
            tcUrl = (String) obj.get("tcUrl");
            Object enc = obj.get("objectEncoding");
            encoding = enc instanceof Number ? ((Number) enc).intValue() : 0;
            if (admin && !("admin".equals(app) && args.length >= 2 && adminUser.equals(args[0])
                    && adminPassword.equals(args[1]))) {
                sendCommand(0, "_error", 1, null, info("error", "NetConnection.Connect.Rejected", "Admin login failed."));
                System.out.println("rejected admin connect to " + app);
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                        socket.close();
                    } catch (Exception e) {
                    }
                }).start();
                return;
            }
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            // The connect result reports a fixed server version string and capabilities value
            // rather than those of a real server.
            props.put("fmsVer", "FMS/stand-in");
            props.put("capabilities", 31);
            Map<String, Object> result = info("status", "NetConnection.Connect.Success", "Connection succeeded.");
            result.put("objectEncoding", encoding);
            boolean first;
            synchronized (MediaServer.this) {
                first = true;
                for (Client c : clients)
                    first &= !app.equals(c.app);
                connected = true;
                clients.add(this);
            }
            totalConnects.incrementAndGet();
            sendCommand(0, "_result", 1, props, result);
            System.out.println("client connected to " + app + " (" + type + ")");
            if (app.startsWith("registry/") && "service".equals(type)) {
                String name = app.substring("registry/".length());
                call("Welcome", null, null, new Object[] { name });
                for (Client c : clients) {
                    if (first && c != this && c.app.startsWith("registry/") && "service".equals(c.type))
                        c.call("onRequest", null, null, new Object[] { name, tcUrl });
                }
            }
        }

        Map<String, Object> ioStats()
        {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("bytes_in", bytesIn.get());
            data.put("bytes_out", bytesOut.get());
            data.put("msg_in", msgIn.get());
            data.put("msg_out", msgOut.get());
            data.put("total_connects", totalConnects.get());
            data.put("total_disconnects", totalDisconnects.get());
            data.put("connected", clients.size());
            Map<String, Object> result = info("status", "NetConnection.Call.Success", "");
            result.put("timestamp", System.currentTimeMillis() / 1000.0);
            result.put("data", data);
            return result;
        }

        StreamState findPublisher(String name)
        {
            for (Client c : clients) {
                for (StreamState st : c.streams.values()) {
                    if (c.app.equals(app) && st.publishing && name.equals(st.name))
                        return st;
                }
            }
            return null;
        }

        void relay(TCMessage m, int sid)
        {
            StreamState s = streams.get(sid);
            if (s == null || !s.publishing)
                return;
            for (Client c : clients) {
                if (!c.app.equals(app))
                    continue;
                for (StreamState st : c.streams.values()) {
                    if (st.playing && !st.paused && s.name.equals(st.name)
                            && (m.getMsgID() != kMsgAudio || st.audio) && (m.getMsgID() != kMsgVideo || st.video)) {
                        byte[] data = new byte[m.getMsgLen()];
                        System.arraycopy(m.getMsgBuffer(), 0, data, 0, data.length);
                        c.send(new TCMessage(m.getMsgID(), m.getMsgTime(), data), st.id);
                    }
                }
            }
        }

        /** Type 19: events of one shared object (see client/SharedObject.java for the layout). */
        void sharedObject(TCMessage m)
        {
            TCJavaSerializer js = new TCJavaSerializer(m.getMsgBuffer(), m.getMsgLen(), encoding);
            String name = js.GetString();
            int version = js.GetDWord();
            int flags = js.GetDWord();
            js.GetDWord();
            String key = app + "|" + name + "|" + ((flags & 2) != 0);
            synchronized (sharedObjects) {
                SharedObj so = sharedObjects.get(key);
                if (so == null) {
                    sharedObjects.put(key, so = new SharedObj());
                    so.name = name;
                }
                List<String> changed = new ArrayList<String>();
                List<String> removed = new ArrayList<String>();
                List<byte[]> sends = new ArrayList<byte[]>();
                boolean success = false;
                while (js.GetPos() < m.getMsgLen()) {
                    int event = js.GetByte() & 0xff;
                    int dataLen = js.GetDWord();
                    int end = js.GetPos() + dataLen;
                    if (event == kEventUse) {
                        so.members.put(this, flags);
                        TCJavaSerializer reply = soHeader(so, flags, encoding);
                        soEvent(reply, kEventUseSuccess, null, null);
                        if (version != so.version)
                            soEvent(reply, kEventClear, null, null);
                        for (Map.Entry<String, byte[]> e : so.slots.entrySet())
                            soEvent(reply, kEventChange, e.getKey(), e.getValue());
                        sendSo(reply);
                    } else if (event == kEventRelease) {
                        so.members.remove(this);
                    } else if (event == kEventRequestChange) {
                        String slot = js.GetString();
                        so.slots.put(slot, Arrays.copyOfRange(m.getMsgBuffer(), js.GetPos(), end));
                        changed.add(slot);
                        success = true;
                    } else if (event == kEventRequestRemove) {
                        String slot = js.GetString();
                        so.slots.remove(slot);
                        removed.add(slot);
                        success = true;
                    } else if (event == kEventSendMsg) {
                        sends.add(Arrays.copyOfRange(m.getMsgBuffer(), js.GetPos(), end));
                    }
                    js.SetPos(end);
                }
                if (success)
                    so.version++;
                for (Map.Entry<Client, Integer> member : so.members.entrySet()) {
                    Client c = member.getKey();
                    TCJavaSerializer reply = soHeader(so, member.getValue(), c.encoding);
                    int headerEnd = reply.GetPos();
                    if (c == this && success) {
                        List<String> names = new ArrayList<String>(changed);
                        names.addAll(removed);
                        soEvent(reply, kEventSuccess, names, null);
                    } else if (c != this) {
                        for (String slot : changed)
                            soEvent(reply, kEventChange, slot, so.slots.get(slot));
                        for (String slot : removed)
                            soEvent(reply, kEventRemove, slot, null);
                    }
                    for (byte[] msg : sends)
                        soEvent(reply, kEventSendMsg, null, msg);
                    if (reply.GetPos() > headerEnd)
                        c.sendSo(reply);
                }
            }
        }

        TCJavaSerializer soHeader(SharedObj so, int flags, int enc)
        {
            TCJavaSerializer js = new TCJavaSerializer(enc);
            js.PutString(so.name);
            js.PutDWord(so.version);
            js.PutDWord(flags);
            js.PutDWord(0);
            return js;
        }

        /** Appends one event: success lists slot names, change a name and value, send the values. */
        @SuppressWarnings("unchecked")
        void soEvent(TCJavaSerializer js, int event, Object slot, byte[] value)
        {
            js.PutByte((byte) event);
            int lenPos = js.GetPos();
            js.PutDWord(0);
            if (event == kEventSuccess) {
                for (String n : (List<String>) slot)
                    js.PutString(n);
            } else if (event == kEventChange) {
                js.PutString((String) slot);
                js.PutData(value, value.length);
            } else if (event == kEventRemove) {
                js.PutString((String) slot);
            } else if (event == kEventSendMsg) {
                js.PutData(value, value.length);
            }
            int end = js.GetPos();
            js.SetPos(lenPos);
            js.PutDWord(end - lenPos - 4);
            js.SetPos(end);
        }

        void sendSo(TCJavaSerializer js)
        {
            TCMessage m = new TCMessage();
            m.setMsgID(kMsgContainer);
            m.write(js.GetBuf(), js.GetPos());
            send(m, 0);
        }

        void disconnect()
        {
            synchronized (this) {
                if (closed)
                    return;
                closed = true;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (clients.remove(this)) {
                totalDisconnects.incrementAndGet();
                System.out.println("client left " + app);
            }
            synchronized (sharedObjects) {
                for (SharedObj so : sharedObjects.values())
                    so.members.remove(this);
            }
        }
    }
}
