package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.common.SyncInfo;
import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TCDataParser;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to shared objects.
 * 
 * This class can be used for creating and accessing shared objects. Shared objects, also known as
 * <i>SharedObjects</i>, provide a mechanism for storing properties about objects and persisting
 * that information on the server. This information persists for the duration of a client's
 * connection and can be set up to remain available until explicitly deleted.
 * 
 * SharedObjects can be used to share data between multiple clients connected to a single server.
 * When a client calls the connect method on a SharedObject, an open pipe is created between the
 * client and server, through which updates can be sent. Any client that calls connect on the same
 * SharedObject will be able to see updates performed by any other client. However, they cannot
 * directly access each client's memory space.
 * 
 * It is recommended that when SharedObjects are called that they should always be invoked through
 * <code>SharedObject.getRemote</code>, as shown in the following code:
 * 
 * <pre>
 * SharedObject so = SharedObject.getRemote(&quot;mySharedObject&quot;, &quot;rtmp://localhost/myApp&quot;, null);
 * so.connect(nc);
 * </pre>
 */

public class SharedObject implements Globals {
  /**
   * This constant indicates that shared object was downloaded from the server and is up to date.
   */
  static final int kValid = 0;

  /**
   * This constant indicates that client does not support the shared object version on the server.
   */
  static final int kUnsupportedVersion = 1;
  /**
   * Also used as a slot state bit. A slot marked kWait has been sent to the server and awaits a
   * success, change or remove event for it. A slot state of 0 means it matches the server.
   */
  static final int kWait = 2;

  static final int kSerializationVersion = 4;

  static final int kPersistClient = 0x01;
  static final int kPersistServer = 0x02;
  static final int kSharedLocal = 0x04;
  static final int kDirty = 0x01;

  /**
   * Any of these characters, or a control character, makes a name illegal in isNameLegal.
   */
  static final String _illegalChars = "~&\\;:\"',<>? #";

  /**
   * Method names that a remote send event may not invoke through dispatchSendMsg.
   */
  static final Set<String> _illegalNames = new HashSet<String>();

  static {
    _illegalNames.add("connect");
    _illegalNames.add("send");
    _illegalNames.add("flush");
    _illegalNames.add("close");
    _illegalNames.add("getSize");
    _illegalNames.add("setFps");
    _illegalNames.add("onSync");
    _illegalNames.add("onStatus");
    _illegalNames.add("data");
    _illegalNames.add("deleteAll");
    _illegalNames.add("getDiskUsage");
  }

  /**
   * Registry of instances by handle; getRemote and remove change it under the class lock.
   */
  static Map<Handle, SharedObject> _sharedObjects = new HashMap<Handle, SharedObject>();
  static Map<NetConnection, MessageHandler> _msgHandlers = new WeakHashMap<NetConnection, MessageHandler>();

  /**
   * This storage interface is to be used for shared objects that are not set up to persist on the
   * server and in the client's memory.
   */
  public static final Storage ON_SERVER_ONLY = new Storage() {
    @Override
    public Data load() {
      return null;
    }

    @Override
    public void store(Data d) {
    }

    @Override
    public void remove() {
    }

  };

  String _name = null; /* Immutable */
  int _flags = 0; /* Immutable */
  int _magic = 0;
  long _version = -1;
  Util.URI _remoteURI = null;
  Storage _storage = null;
  NetConnection _nc = null;
  MessageDispatcher _md = new MessageDispatcher();
  Map<String, Slot> _data = new HashMap<String, Slot>();
  boolean _waitForUseSuccess = false;
  boolean _waitingForOnSync = false;
  boolean _saveNeeded = false; // The persistent image on the disk is out of date and needs
                               // refreshing
  boolean _autoUpdate = true;
  private static Logger _log;

  /**
   * static SharedObject getRemote(String name, String remotePath, Storage storage)
   * 
   * Accesses a shared object, given the name of the shared object and the path of the directory or
   * file that contains it. Depending on the arguments passed in, a persistent or non-persistent
   * shared object can be created.
   * 
   * The first time getRemote is called for a given name and path, a new shared object is created.
   * If getRemote is called again on that shared object, the existing instance is returned.
   * 
   * @param name - The name of the shared object (called a <i>SharedObject</i>) with which you want
   *          to connect.
   * @param remotePath - The URL of the file or folder that contains the shared object.
   * @param storage - Specifies the persistence of the shared object. If not null, the shared object
   *          is persistent on the server, and also on the client unless it is ON_SERVER_ONLY.
   *          Otherwise, the shared object is not persistent.
   */
  public static synchronized SharedObject getRemote(String name, String remotePath, Storage storage) {
    return getRemote(name, Util.parseURI(remotePath), storage);
  }

  public static synchronized SharedObject getRemote(String name, Util.URI remotePath,
      Storage storage) {
    SharedObject so = null;

    // Returns null for an illegal name or a null path. Otherwise the same instance is returned for
    // every equal handle.
    if (isNameLegal(name)) {
      final Handle h = new Handle(name, remotePath, (storage != null));

      if (h.valid()) {
        so = _sharedObjects.get(h);
        if (so == null) {
          _sharedObjects.put(h, so = new SharedObject(name, remotePath, storage));
        }
      }
    }

    return so;
  }

  SharedObject(String name, Util.URI remotePath, Storage storage) {
    _name = name;
    _remoteURI = remotePath;
    _storage = storage;

    // Flags follow the storage argument: null gives 0, ON_SERVER_ONLY gives kPersistServer (2),
    // any other storage gives kPersistServer|kPersistClient (3).
    if (_storage != null) {
      _flags |= kPersistServer;

      if (_storage != ON_SERVER_ONLY) {
        // A stored image restores magic, version and slots with their saved states, so
        // unacknowledged changes are resent after connect.
        final Data data = _storage.load();

        if (data != null) {
          _magic = data.magic;
          _version = data.version;
          _data.putAll(data.slots);
        }

        _flags |= kPersistClient;
      }
    }

    if (_log == null) {
      _log = LoggerFactory.getLogger(SharedObject.class);
    }
  }

  /**
   * static boolean remove(String name, Util.URI remotePath, Storage storage)
   * 
   * Deletes the local copy of the specified shared object and removes it from its storage.
   * 
   * @param name - The name of the shared object to delete.
   * @param remotePath - The pathname to the shared object to delete.
   * @param storage - Specifies the persistence of the shared object.
   * 
   * @return Boolean - A Boolean value indicating whether the shared object was deleted (true) or
   *         not (false).
   */
  static public synchronized boolean remove(String name, Util.URI remotePath, Storage storage) {
    boolean removed = false;

    // Only drops the registry entry and the stored image. An open connection is not closed, and a
    // later getRemote creates a new instance.
    final Handle h = new Handle(name, remotePath, (storage != null));

    if (h.valid()) {
      final SharedObject so = _sharedObjects.get(h);

      if (so != null) {
        if (so._storage != null) {
          so._storage.remove();
        }
        _sharedObjects.remove(h);

        removed = true;
      }
    }

    return removed;
  }

  /**
   * Connects to a remotely shared object.
   * 
   * @param nc - Specifies the name of a connected NetConnection object.
   */
  synchronized public boolean connect(NetConnection nc) {
    boolean connected = false;

    if (nc == null)
      return false;
    // Reconnecting first sends the leave event on the old connection and resets the wait flags.
    if (_nc != null) {
      close();
    }

    final Util.URI uri = nc.getURI();

    // The connection must point at the same path, ignoring the protocol. Otherwise it returns
    // false and stays disconnected, even if a previous connection was just closed.
    if (_remoteURI.equalsIgnoreProto(nc.getURI())) {
      _nc = nc;

      // One handler per NetConnection is shared by all its shared objects. The weak map drops it
      // once the connection is no longer referenced elsewhere.
      MessageHandler mh;
      synchronized (SharedObject.class) {
        mh = _msgHandlers.get(nc);
        if (mh == null) {
          _msgHandlers.put(nc, mh = new MessageHandler(uri, _nc._objectEncoding));
        }
      }
      _nc._messageDispatcher.registerContainerSink(mh);

      TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

      putHeader(js);
      // A use event with an empty payload asks the server to attach this client.
      js.PutByte((byte) kEventUse);
      js.PutDWord(0);

      final TCMessage pMsg = new TCMessage();
      pMsg.setMsgID(kMsgContainer);
      pMsg.write(js.GetBuf(), js.GetPos());
      // Slots sent on an earlier connection and never acknowledged, or restored so from storage,
      // are dirty again and go out after the use-success event.
      for (Slot slot : _data.values()) {
        if ((slot.state & kWait) != 0) {
          slot.state = kDirty;
        }
      }
      // Set before queuing so the reply is filtered by processMessage until the use-success event.
      _waitForUseSuccess = true;
      _nc._rtmpStream.queueMessage(pMsg);

      connected = true;
    }

    return connected;
  }

  /**
   * close()
   * 
   * Closes the connection of the shared object. The client receives no more updates or messages from
   * the server regarding changes that are made to the shared properties in the shared object.
   */
  synchronized public void close() {
    // Saves the local copy before leaving so the stored image reflects the last known state.
    if ((_flags & kPersistClient) != 0) {
      updateLocal();
    }

    // The leave event is sent only when the kSharedLocal bit is clear.
    if ((_flags & kSharedLocal) == 0) {
      // Send to the server the leave event
      updateServer(); // Send any pending batched update
      if (_nc != null) {
        final TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

        putHeader(js);
        js.PutByte((byte) kEventRelease);
        js.PutDWord(0);

        final TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(kMsgContainer);
        pMsg.write(js.GetBuf(), js.GetPos());
        _nc._rtmpStream.queueMessage(pMsg);
      }
    }

    _waitForUseSuccess = false;
    _nc = null;
  }

  /**
   * int getSize()
   * 
   * Size of the shared object; not computed.
   * 
   * @return int - Always 0.
   */
  synchronized public int getSize() {
    return 0;
  }

  /**
   * flush()
   * 
   * Immediately writes a locally persistent shared object to its storage.
   * 
   * @return Boolean - Always false.
   */
  synchronized public boolean flush() {
    boolean success = false;

    updateLocal();

    return success;
  }

  /**
   * send(String methodName, Object[] args)
   * 
   * Sends a message to all clients, including the client that sent the message.
   * 
   * @param methodName - Specifies the name of a property, similar to a function name, that
   *          represents the message being sent.
   * 
   * @param args - Message parameters, which you can pass to an event handler as parameter values.
   * 
   * @return Boolean - Always true.
   */
  public boolean send(String methodName, Object[] args) {
    // Dereferences _nc and args without checks, so a successful connect and a non-null args array
    // are preconditions.
    final TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

    putHeader(js);
    js.PutByte((byte) kEventSendMsg);

    final int savPos = js.GetPos();
    js.PutDWord(0);
    js.PutVar(methodName, false);
    for (int i = 0; i < args.length; i++) {
      js.PutVar(args[i], false);
    }

    final int lastPos = js.GetPos();

    // Back-patches the length placeholder with the payload size. For example, savPos 20 and
    // lastPos 34 give 34 - 20 - 4 = 10 bytes after the dword.
    js.SetPos(savPos);
    js.PutDWord(lastPos - savPos - 4);
    js.SetPos(lastPos);

    final TCMessage pMsg = new TCMessage();
    pMsg.setMsgID(kMsgContainer);
    pMsg.write(js.GetBuf(), js.GetPos());
    _nc._rtmpStream.queueMessage(pMsg);
    return true;
  }

  /**
   * AutoUpdate
   * 
   * This property specifies whether the SharedObject should be updated automatically if a Slot
   * changes or if the application should manually update the shared object via a call to
   * SharedObject.update().
   * 
   * @param autoUpdate - If TRUE, then any updates are applied immediately. If FALSE then the
   *          SharedObject must be updated via a call to SharedObject.update().
   */
  synchronized public void setAutoUpdate(boolean autoUpdate) {
    _autoUpdate = autoUpdate;
  }

  public boolean isAutoUpdate() {
    return _autoUpdate;
  }

  /**
   * This method pushes the SharedObject updates pending to the server.
   */
  synchronized public void update() {
    // Push pending updates to the server;
    updateServer();
  }

  /**
   * Registers sink for the SyncInfo messages comming from the remote SharedObject.
   * 
   * @param sink Sink that will be notified on every sync event.
   */
  public void registerSink(OnMessageHandler sink) {
    _md.registerSink(sink);
  }

  /**
   * Unregisters sink for the SyncInfo messages comming from the remote SharedObject.
   * 
   * @param sink Sink to be unregistered.
   */
  public void unregisterSink(Object sink) {
    _md.unregisterSink(sink);
  }

  /**
   * Gets a property of the remote SharedObject.
   * 
   * @param name Name of the property.
   * @return Property value or null if there is no such Slot with the given name.
   */
  synchronized public Object getProperty(String name) {
    final Slot slot = _data.get(name);
    return slot == null ? null : slot.value;
  }

  /**
   * Sets a property of the remote SharedObject and schedules it to be updated on the server.
   * 
   * @param slotName Name of the property.
   * @param value New value for the property.
   */
  synchronized public void setProperty(String slotName, Object value) {
    Slot slot = _data.get(slotName);

    if (slot == null) {
      _data.put(slotName, slot = new Slot(kDirty, value));
    }

    slot.state |= kDirty;
    slot.value = value;

    if (_autoUpdate) {
      updateServer(slotName, slot);
    }
  }

  synchronized public void setProperties(Map<Object, Object> props) {
    final Map<String, Slot> changedSlots = new HashMap<String, Slot>();
    Slot slot;
    final Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();

    while (it.hasNext()) {
      final Map.Entry<Object, Object> entry = it.next();
      /* @immutable */final String slotName = (String) entry.getKey();

      slot = _data.get(slotName);
      if (slot == null) {
        _data.put(slotName, slot = new Slot(kDirty, entry.getValue()));
      }

      slot.state |= kDirty;
      slot.value = entry.getValue();
      changedSlots.put(slotName, slot);
    }

    if (_autoUpdate) {
      updateServer(changedSlots.entrySet());
    }
  }

  static boolean isNameLegal(String name) {
    boolean legal = false;

    if (name == null || name.length() == 0) {
      return false; // Name cannot be empty
    }

    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);

      // No control characters
      if (Character.isISOControl(c) ||
      // Do not allow any of these _illegal chars
          _illegalChars.indexOf(c) >= 0) {
        return legal;
      }
    }

    // Do not allow "//" to show up anywhere
    if (name.indexOf("//") < 0) {
      int slashPos = name.indexOf("../");

      // Do not allow ../ to show up at the beginning or after a slash
      if (slashPos != 0 && !(slashPos > 0 && name.charAt(slashPos - 1) == '/')) {
        legal = true;
      }
    }

    return legal;
  }

  synchronized boolean processMessage(TCMessage msg, TCJavaSerializer js, int endPos) {

    if (_log != null)
      _log.info(this + ": processMessage called");

    boolean handled;

    // Not handled while disconnected; the message is ignored.
    if (_nc == null) {
      handled = false;
    } else {
      int eventType;
      int magic;
      int clientTime;
      long dword;

      // Consumes the three header dwords after the name. Only the third, magic, is kept; it
      // replaces the local value for every later header.
      dword = js.GetDWord() & 0xFFFFFFFFL;
      clientTime = js.GetDWord();
      magic = js.GetDWord();

      js.GetPos();

      boolean clearWaitFlag = false;

      _magic = magic;

      final String[] ps = new String[1];
      Object obj;
      Slot slot;
      String slotName;
      SyncInfoImpl syncInfo;
      String code;
      String level;

      final List<Object> syncInfoList = new LinkedList<Object>();
      boolean boolCallOnSync = false;

      while (js.GetPos() < endPos) {
        eventType = js.GetByte() & 0xFF;
        int dataLen = js.GetDWord();

        // Until the use-success event arrives, every other event is skipped
        if (_waitForUseSuccess && eventType != kEventUseSuccess) {
          js.SetPos(js.GetPos() + dataLen);
          continue;
        }

        switch (eventType) {
          case kEventStatus:
            if (_log != null)
              _log.info("eventType: kEventStatus");
            clearWaitFlag = true;
            code = js.GetString(TCDataParser.kStringType);
            level = js.GetString(TCDataParser.kStringType);
            _md.dispatch(new StatusInfo(level, code, null, null));
            break;

          case kEventChange:
            if (_log != null)
              _log.info("eventType: kEventChange");

            obj = js.GetVar(ps, true);
            slotName = ps[0];

            slot = _data.get(slotName);
            syncInfo = new SyncInfoImpl("change", slotName, null);

            if (slot != null) {
              syncInfo._oldValue = slot.value;
              slot.value = obj;
              // A local change that was pending or unacknowledged loses to the server's value, and
              // the notice is reported as "reject" instead of "change".
              if (slot.state != 0) {
                syncInfo._code = "reject";

                if ((slot.state & kWait) != 0)
                  clearWaitFlag = true;
                slot.state = 0;
              }
            } else {
              slot = new Slot(0, obj);
            }

            syncInfoList.add(syncInfo);

            _data.put(slotName, slot);
            _saveNeeded = true;
            break;

          case kEventSuccess:
            if (_log != null)
              _log.info("eventType: kEventSuccess");

            int pos = js.GetPos();

            // pos was just taken from the same position, so this is true only when dataLen is 0,
            // i.e. a success event naming no slots.
            if (js.GetPos() == pos + dataLen)
              boolCallOnSync = true;
            else
              boolCallOnSync = false;

            clearWaitFlag = true;
            _saveNeeded = true;

            while (js.GetPos() < pos + dataLen) {
              slotName = js.GetString(TCDataParser.kStringType);

              slot = _data.get(slotName);
              if (slot != null) {
                assert (slot.state != 0);
                assert ((slot.state & kDirty) == 0);

                if (slot.state == kWait) {
                  syncInfoList.add(new SyncInfoImpl("success", slotName, null));
                  // A slot set to null was sent as a remove event. Once confirmed, it is dropped
                  // from the local map.
                  if (slot.value == null) {
                    _data.remove(slotName);
                  }
                }
                // A slot changed again while its update was in flight holds kDirty|kWait (3). It
                // gets no success notice, and clearing kWait leaves it kDirty, so the next
                // updateServer resends it.
                slot.state &= ~kWait;
              }
            }

            break;

          case kEventClear:
            if (_log != null)
              _log.info("eventType: kEventClear");

            _data.clear();
            clearWaitFlag = true;
            boolCallOnSync = true;
            syncInfoList.add(new SyncInfoImpl("clear", null, null));
            _saveNeeded = true;
            break;

          case kEventRemove:
            if (_log != null)
              _log.info("eventType: kEventRemove");

            slotName = js.GetString(TCDataParser.kStringType);

            slot = _data.get(slotName);
            if (slot != null) {
              syncInfoList.add(new SyncInfoImpl("delete", slotName, slot.value));

              if ((slot.state & kWait) != 0)
                clearWaitFlag = true;
              _data.remove(slotName);
            }

            _saveNeeded = true;
            break;

          case kEventSendMsg:
            if (_log != null)
              _log.info("eventType: kEventSendMsg");

            // dispatchSendMsg reads through its own bounded serializer, so this position is
            // advanced here by the payload length.
            dispatchSendMsg(js.GetBuf(), js.GetPos(), dataLen);
            js.SetPos(js.GetPos() + dataLen);
            break;

          case kEventUseSuccess:
            if (_log != null)
              _log.info("eventType: kEventUseSuccess");

            _waitForUseSuccess = false;
            boolCallOnSync = true;
            clearWaitFlag = true;
            break;

          default:
            if (_log != null)
              _log.warn("eventType: Unknown event " + eventType);
            assert false;

            js.SetPos(js.GetPos() + dataLen);
            break;
        }
      }

      // An empty list is still dispatched when a use-success, clear or empty success event
      // arrived, so sinks always hear of those.
      if (!syncInfoList.isEmpty() || boolCallOnSync) {
        _md.dispatchSync(syncInfoList);
        _saveNeeded = true;
      }

      // Releasing the wait lets slots dirtied while the previous batch was in flight go out now.
      if (clearWaitFlag) {
        _waitingForOnSync = false;
        updateServer();
      }
      handled = true;
    }
    return handled;
  }

  class SyncInfoImpl implements SyncInfo {
    public String _code;
    public String _name;
    public Object _oldValue;

    @Override
    public String getCode() {
      return _code;
    }

    @Override
    public String getName() {
      return _name;
    }

    @Override
    public Object getOldValue() {
      return _oldValue;
    }

    public SyncInfoImpl(String code, String name, Object oldValue) {
      _code = code;
      _name = name;
      _oldValue = oldValue;
    }

    @Override
    public String toString() {
      return "{" + _code + ", " + _name + ", " + _oldValue + "}";
    }
  }

  void dispatchSendMsg(byte[] buffer, int offset, int length) {
    final TCJavaSerializer js =
        new TCJavaSerializer(buffer, offset + length, _nc._objectEncoding);

    js.SetPos(offset);

    final Object methodName = js.GetVar(false);
    final List<Object> argsList = new LinkedList<Object>();

    while (js.GetPos() < offset + length) {
      argsList.add(js.GetVar(false));
    }

    // Non-string names and the object's own method names are never dispatched, so a remote send
    // cannot trigger connect, close and the like.
    if (methodName != null && (methodName instanceof String)
        && !_illegalNames.contains(methodName)) {
      _md.dispatch(_nc._rtmpTransport, (String) methodName, null, argsList.toArray());
    }
  }

  void updateLocal() {
    if (_storage != null && _storage != ON_SERVER_ONLY) {
      // Data receives the live slot map, including each slot's state.
      _storage.store(new Data(_name, _remoteURI.toString(), _magic, _version, _data));
    }
  }

  void putHeader(TCJavaSerializer js) {
    js.PutString(_name);
    // _version is truncated to int. A fresh object sends -1 (0xFFFFFFFF) with flags 0 and magic 0.
    js.PutDWord((int) _version);
    js.PutDWord(_flags);
    js.PutDWord(_magic);
  }

  boolean putSlot(TCJavaSerializer js, String slotName, Slot slot) {
    if (slot == null) {
      return false;
    } else if ((slot.state & kWait) != 0) {
      return false;
    }

    // Marking the slot kWait before serializing makes later calls skip it until the server
    // answers.
    if ((slot.state & kDirty) != 0) {
      slot.state = kWait;
    }

    final int event;

    // A null value is sent as a remove event, anything else as a change
    if (slot.value == null) {
      event = kEventRequestRemove;
    } else {
      event = kEventRequestChange;
    }

    js.PutByte((byte) event);

    int savPos = js.GetPos();
    js.PutDWord(0);

    if (event == kEventRequestRemove) {
      js.PutString(slotName);
    } else {
      js.PutVar(slotName, slot.value, true);
    }

    int lastPos = js.GetPos();

    // Put event size to the buffer
    js.SetPos(savPos);
    // Same back-patch as in send: the dword holds only the bytes written after it.
    js.PutDWord(lastPos - savPos - 4);
    js.SetPos(lastPos);

    return true;
  }

  boolean putSlots(TCJavaSerializer js, Collection<Map.Entry<String, Slot>> slots) {
    boolean result = false;
    final Iterator<Map.Entry<String, Slot>> it = slots.iterator();

    while (it.hasNext()) {
      final Map.Entry<String, Slot> entry = it.next();
      if (putSlot(js, entry.getKey(), entry.getValue())) {
        result = true;
      }
    }

    return result;
  }

  void updateServer() {
    final List<Map.Entry<String, Slot>> slots = new LinkedList<Map.Entry<String, Slot>>();
    final Iterator<Map.Entry<String, Slot>> it = _data.entrySet().iterator();

    while (it.hasNext()) {
      final Map.Entry<String, Slot> entry = it.next();
      final Slot slot = entry.getValue();

      // Exact match: slots already sent (kWait set) are left for the acknowledgement to release.
      if (slot.state == kDirty) {
        slots.add(entry);
      }
    }

    updateServer(slots);
  }

  void updateServer(Collection<Map.Entry<String, Slot>> slots) {
    // Only one batch is in flight at a time. Nothing is sent while the use request or a previous
    // update is unacknowledged. Dirty slots stay marked and go out once processMessage clears the
    // wait flag.
    if (_nc == null || _waitForUseSuccess || _waitingForOnSync) {
      return;
    }

    final TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

    putHeader(js);
    if (putSlots(js, slots)) {
      final TCMessage pMsg = new TCMessage();
      pMsg.setMsgID(kMsgContainer);
      pMsg.write(js.GetBuf(), js.GetPos());

      _waitingForOnSync = true;
      _nc._rtmpStream.queueMessage(pMsg);
    }
  }

  void updateServer(String slotName, Slot slot) {
    if (_nc == null || _waitForUseSuccess || _waitingForOnSync) {
      return;
    }

    final TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);
    putHeader(js);

    if (putSlot(js, slotName, slot)) {
      final TCMessage pMsg = new TCMessage();
      pMsg.setMsgID(kMsgContainer);
      pMsg.write(js.GetBuf(), js.GetPos());

      _waitingForOnSync = true;
      _nc._rtmpStream.queueMessage(pMsg);
    }
  }

  /**
   * The <code>Storage</code> interface is used to provide extended storage for the SharedObject
   * class.
   * 
   * The <code>load</code> method returns a <code>Data</code> object that contains the stored
   * parameters. The <code>store</code> method saves a <code>Data</code> object. The
   * <code>remove</code> method is called when the shared object is deleted.
   * 
   */
  public interface Storage {
    /**
     * Loads the associated Data object.
     * 
     * @return The data associated with the shared object or null if no data has been stored by this
     *         Storage implementation.
     */
    Data load();

    /**
     * Saves a Data object to client-side or server-side storage.
     */
    void store(Data d);

    /**
     * Called when the shared object is deleted.
     */
    void remove();
  }

  /**
   * The <code>SharedObject.Slot</code> class contains a state and value for a SharedObject slot.
   */
  public static class Slot implements Cloneable, Serializable {
    private static final long serialVersionUID = -9138801207589819709L;

    public int state = 0;
    public Object value = null;

    Slot(int state, Object value) {
      this.state = state;
      this.value = value;
    }
  }

  /**
   * The <code>SharedObject.Data</code> class contains metadata and values for a SharedObject. It is
   * exclusively used by the {@link Storage} mechanism to transmit internal SharedObject state and
   * values.
   */
  public static class Data {
    public String name;
    public String path;
    public int magic;
    public long version;
    public Map<String, Slot> slots;

    public Data(String name, String path, int magic, long version, Map<String, Slot> slots) {
      this.name = name;
      this.path = path;
      this.magic = magic;
      this.version = version;
      this.slots = slots;
    }
  }

  static class Handle {
    String _name = null;
    Util.URI _remotePath = null;
    boolean _persistent = false;

    Handle(String name, Util.URI remotePath, boolean persistent) {
      _name = name;
      _remotePath = remotePath;
      _persistent = persistent;
    }

    boolean valid() {
      return _name != null && _remotePath != null;
    }

    /**
     * Hashes by name only because equals compares paths ignoring the protocol. Including the URI
     * in the hash would split handles that are equal.
     */
    @Override
    public int hashCode() {
      return _name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      boolean result = false;

      if (o instanceof Handle) {
        Handle h = (Handle) o;

        // The persistence flag is part of the identity, so the same name and path with and without
        // a storage are two separate shared objects.
        if (_name.equals(h._name) && _remotePath.equalsIgnoreProto(h._remotePath)
            && _persistent == h._persistent) {
          result = true;
        }
      }

      return result;
    }

    @Override
    public String toString() {
      return "{" + _name + ", " + _remotePath + ", " + _persistent + "}";
    }
  }

  static class MessageHandler implements OnMessageHandler {
    private int _objectEncoding = 0;
    Util.URI _remotePath = null;

    public MessageHandler(Util.URI remotePath, int objectEncoding) {
      _remotePath = remotePath;
      _objectEncoding = objectEncoding;
    }

    @Override
    public boolean onMessage(Message m) {
      if (_log != null)
        _log.info("Got container msg");

      TCMessage msg = (TCMessage) m;
      TCJavaSerializer js = new TCJavaSerializer(msg.getMsgBuffer(), msg.getMsgLen(), _objectEncoding);
      // Bounds the events read by processMessage to the end of this message.
      int endPos = js.GetPos() + msg.getMsgLen();

      String soname = js.GetString(TCDataParser.kStringType);
      // Peeks the two dwords after the name to read the flags, then rewinds so processMessage
      // reads the same header itself.
      int resetPos = js.GetPos();

      int size, flags;
      size = js.GetDWord();
      flags = js.GetDWord();
      js.SetPos(resetPos);

      // The persist-server bit in the incoming flags must match how the object was created, or no
      // instance is found and the message is dropped.
      SharedObject so;
      synchronized (SharedObject.class) {
        so = SharedObject._sharedObjects.get(new SharedObject.Handle(soname, _remotePath, ((flags & SharedObject.kPersistServer) != 0)));
      }

      if (so != null) {
        so.processMessage(msg, js, endPos);
      }

      return true;
    }

    @Override
    public void onUnhandledMessage(Message m) {
    }

  }

}
