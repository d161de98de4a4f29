/*
 * Routes incoming RTMP messages from an RtmpTransport to registered handler objects and answers
 * remote calls. dispatch only picks the executor: a command whose transaction id awaits a ping
 * reply goes to the ping pool, and everything else goes onto the transport's own task queue. The
 * queued task runs dispatchImmediate, which filters stream media and offers the message to message
 * sinks. It then turns commands and data into status events, pending-call replies, stream creation
 * or reflective method calls on remote-call sinks. Response and ping registrations share one
 * synchronized id counter, and handler sets are read as snapshots so sinks may register or
 * unregister during a dispatch loop.
 */
package com.lanvadex.fcs.common;

import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.util.ThreadPool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDispatcher implements Globals
{
    /**
     * Static and set lazily by whichever constructor runs first, so every instance logs through
     * the same logger.
     */
    private static Logger _log = null;

    /**
     * Sinks offered each message first in dispatchImmediate; if any of them returns true, the
     * built-in command and data handling is skipped for that message.
     */
    SyncCollection _onMessageSinks = new SyncCollection(
            new LinkedHashSet<Object>());

    /**
     * registerSink and unregisterSink change this set together with _onMessageSinks using the same
     * OnMessageHandler test, so both hold the same objects.
     */
    SyncCollection _onUnhandledSinks = new SyncCollection(
            new LinkedHashSet<Object>());

    /**
     * Filled only by registerContainerSink; these sinks receive container messages, which also
     * reach the unhandled sinks because that branch never sets bHandled.
     */
    SyncCollection _containerSinks = new SyncCollection(
            new LinkedHashSet<Object>());

    /**
     * Sinks that receive each StatusInfo built from connect replies and onStatus commands.
     */
    SyncCollection _onStatusSinks = new SyncCollection(
            new LinkedHashSet<Object>());
    /**
     * Sinks handed each sync list by dispatchImmediateSync.
     */
    SyncCollection _onSyncSinks = new SyncCollection(
            new LinkedHashSet<Object>());

    /**
     * Candidates for reflective method calls; every sink in the set is tried for each call, not
     * just the first one that matches.
     */
    SyncCollection _onRemoteCallSinks = new SyncCollection(
            new LinkedHashSet<Object>());

    /**
     * Pending call replies keyed by transaction id; an entry is removed when its _result or _error
     * arrives, so each handler fires at most once, and values are cast to OnResultHandler on
     * arrival.
     */
    Map<Integer, Object> _responseObjects = Collections
            .synchronizedMap(new HashMap<Integer, Object>());

    /**
     * Like _responseObjects but for pings; dispatch checks this map to decide whether a reply goes
     * to the ping pool instead of the transport queue.
     */
    Map<Integer, Object> _pingResponseObjects = Collections
            .synchronizedMap(new HashMap<Integer, Object>());

    /**
     * Starting at 100 keeps generated ids clear of 0 and 1, which dispatchImmediate treats as
     * no-reply-needed and connect reply.
     */
    int _trxId = 100;

    /**
     * Runs status, sync and method-call tasks; message tasks go to the transport's queue instead.
     */
    ThreadPool _tpool = null;

    /**
     * Runs DispatchPingTask for replies whose id is in _pingResponseObjects.
     */
    ThreadPool _ppool = null;

    /**
     * Takes the worker pool from ThreadPool.get with the WORKER_THREADS constant from Globals.
     */
    public MessageDispatcher()
    {
        _tpool = ThreadPool.get(WORKER_THREADS);
        _ppool = ThreadPool.get(PING_THREADS);
        if (_log == null)
        {
            _log = LoggerFactory.getLogger(MessageDispatcher.class);
        }
    }

    /**
     * Uses the caller's pool for status, sync and method tasks; the ping pool still comes from
     * ThreadPool.get.
     */
    public MessageDispatcher(ThreadPool tpool)
    {
        _tpool = tpool;
        _ppool = ThreadPool.get(PING_THREADS);
        if (_log == null)
        {
            _log = LoggerFactory.getLogger(MessageDispatcher.class);
        }
    }

    /**
     * A sink implementing several handler interfaces lands in each matching set; the
     * LinkedHashSets ignore a repeated registration of the same object and keep registration order
     * for dispatch.
     */
    public void registerSink(Object sink)
    {
        if (sink instanceof OnStatusHandler)
        {
            _onStatusSinks.add(sink);
        }

        if (sink instanceof OnRemoteCallHandler)
        {
            _onRemoteCallSinks.add(sink);
        }

        if (sink instanceof OnMessageHandler)
        {
            _onMessageSinks.add(sink);
        }

        // Same test as above, so every message sink also receives onUnhandledMessage.
        if (sink instanceof OnMessageHandler)
        {
            _onUnhandledSinks.add(sink);
        }

        if (sink instanceof OnSyncHandler)
        {
            _onSyncSinks.add(sink);
        }
    }

    /**
     * registerSink never adds to the container set, so a sink must be registered here to see
     * container messages.
     */
    public void registerContainerSink(OnMessageHandler sink)
    {
        _containerSinks.add(sink);
    }

    /**
     * Removes the object from every set, including the container set; sets that do not hold it are
     * left unchanged.
     */
    public void unregisterSink(Object sink)
    {
        _onStatusSinks.remove(sink);
        _onRemoteCallSinks.remove(sink);
        _onMessageSinks.remove(sink);
        _onUnhandledSinks.remove(sink);
        _containerSinks.remove(sink);
        _onSyncSinks.remove(sink);
    }

    /**
     * Synchronized so concurrent registrations never get the same id; for example, the first call
     * returns 100 and leaves the counter at 101.
     */
    public synchronized Integer getNextTrxId()
    {
        return new Integer(_trxId++);
    }

    /**
     * The handler is in the map before the id is returned, so it is already registered when the
     * caller sends a request carrying that id.
     */
    public Integer registerResponseObject(Object responseObj)
    {
        Integer trxId = getNextTrxId();
        _responseObjects.put(trxId, responseObj);
        return trxId;
    }

    /**
     * Draws from the same counter as registerResponseObject, so ping ids and call ids never
     * collide.
     */
    public Integer registerPingResponseObject(Object responseObj)
    {
        Integer trxId = getNextTrxId();
        _pingResponseObjects.put(trxId, responseObj);
        return trxId;
    }

    /**
     * The command is decoded here only to read its transaction id, and it is decoded again when
     * the task runs.
     */
    public void dispatch(RtmpTransport transport, TCMessage pMsg)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Message " + pMsg.getTime() + " " + pMsg.getType()
                    + " " + pMsg.getMsgLen() + " dispatched");
        }

        // Non-command messages keep id 0, which is below every id getNextTrxId hands out, so they
        // take the transport queue.
        Integer trxID = new Integer(0);

        if (pMsg.getType() == kMsgCmd)
        {
            TCCommand cmdObj = new TCCommand(pMsg, transport
                    .getObjectEncoding());
            cmdObj.getMethodName();

            if (cmdObj.getTrxID() != null)
            {
                // The id may be any boxed Number and is normalised to Integer so it matches the
                // map keys; for example, a Double 105.0 becomes 105.
                trxID = new Integer(((Number) cmdObj.getTrxID()).intValue());
            }
        }

        // The ping entry is not removed here; dispatchPingImmediate removes it when the reply
        // runs.
        if (_pingResponseObjects.get(trxID) != null)
        {
            _ppool.addTask(new DispatchPingTask(transport, pMsg));
        }
        else
        {
            // Regular messages run on the transport's own queue rather than _tpool.
            transport.addTask(new DispatchMessageTask(transport, pMsg));
        }
    }

    /**
     * Process a ping response
     * 
     * @return always true
     */
    public boolean dispatchPingImmediate(RtmpTransport transport, TCMessage pMsg)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Dispatching Ping Message " + pMsg.getTime() + " "
                    + pMsg.getType() + " " + pMsg.getMsgLen());
        }

        // Stays false for non-command messages, so those always reach the unhandled sinks below.
        boolean bHandled = false;

        if (pMsg.getMsgID() == kMsgCmd)
        {
            TCCommand cmdObj = new TCCommand(pMsg, transport
                    .getObjectEncoding());
            String strCommand = cmdObj.getMethodName();
            Integer trxID = new Integer(0);

            if (cmdObj.getTrxID() != null)
            {
                trxID = new Integer(((Number) cmdObj.getTrxID()).intValue());
            }

            // Removing the entry makes the reply one-shot; a second _result with the same id finds
            // no handler and is logged as unhandled.
            if (strCommand.equals("_result"))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("ping response received: " + trxID);
                }

                OnResultHandler orh = (OnResultHandler) _pingResponseObjects
                        .remove(trxID);

                if (orh != null)
                {
                    orh.onResult(cmdObj.getArg(0));
                    bHandled = true;
                }
            }
            else if (strCommand.equals("_error"))
            {
                // The error argument is cast to a map before the handler check, and its level,
                // code, description and details entries become the StatusInfo.
                OnResultHandler orh = (OnResultHandler) _pingResponseObjects
                        .remove(trxID);

                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) cmdObj
                        .getArg(0);

                if (orh != null)
                {
                    orh.onStatus(new StatusInfo((String) map
                            .get("level"), (String) map
                            .get("code"), (String) map
                            .get("description"), map
                            .get("details")));
                    bHandled = true;
                }
            }
            else
            {
                // Any other method name is treated as a call from the server and goes through
                // reflective dispatch with the command's own transaction id.
                if (_log.isDebugEnabled())
                {
                    _log.debug("Not a ping response - method name: "
                            + strCommand);
                }

                String methodName = cmdObj.getMethodName();
                Object[] args = new Object[cmdObj.getNumArgs()];

                for (int i = 0; i < args.length; i++)
                {
                    args[i] = cmdObj.getArg(i);
                }

                bHandled = dispatchImmediate(transport, methodName, cmdObj
                        .getTrxID(), args);
            }

            // The failure is logged here, and the message is then also offered to the unhandled
            // sinks below.
            if (!bHandled)
            {
                _log.error("Unhandled command message");
                _log.error("method = " + cmdObj.getMethodName());
                _log.error("trxid = " + cmdObj.getTrxID());
                _log.error("cmdData = " + cmdObj.getCmdData());
                _log.error("numArgs = " + cmdObj.getNumArgs());
                _log.error("arg0 = " + cmdObj.getArg(0));
            }
        }

        if (!bHandled)
        {
            for (Iterator<Object> it = _onUnhandledSinks.iterator(); it
                    .hasNext();)
            {
                OnMessageHandler omh = (OnMessageHandler) it.next();
                omh.onUnhandledMessage(pMsg);
            }
        }

        return true;
    }

    /**
     * Runs from DispatchMessageTask on the transport's queue and returns true on every path, so
     * the result says nothing about whether the message was handled.
     */
    public boolean dispatchImmediate(RtmpTransport transport, TCMessage pMsg)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Dispatching Message " + pMsg.getTime() + " "
                    + pMsg.getType() + " " + pMsg.getMsgLen());

        }

        // Messages whose stream id is not in _streams skip the receive filter below and are
        // processed normally.
        RtmpTransport.Stream stream = transport._streams
                .get(new Integer(pMsg.getStreamID()));

        // if the stream exists check some obvious things
        if (stream != null)
        {
            // The stream's time is updated even when the message is then dropped by its receive
            // flag.
            stream._time = pMsg.getTime();

            // Audio, video or data for a stream whose matching receive flag is off returns here
            // without reaching any sink; other message types fall through.
            switch (pMsg.getMsgID())
            {
                case kMsgAudio:
                    {
                        if (!stream._recvAudio)
                        {
                            return true;
                        }
                    }
                    break;
                case kMsgVideo:
                    {
                        if (!stream._recvVideo)
                        {
                            return true;
                        }
                    }
                    break;
                case kMsgData:
                    {
                        if (!stream._recvData)
                        {
                            return true;
                        }
                    }
                    break;
            }
        }

        boolean bNeedProcessing = true;

        // Every sink is called even after one returns true; a single true is enough to skip the
        // built-in handling.
        for (Iterator<Object> it = _onMessageSinks.iterator(); it.hasNext();)
        {
            OnMessageHandler omh = (OnMessageHandler) it.next();

            if (omh.onMessage(pMsg))
            {
                bNeedProcessing = false; // some sinks will handle the return
                // value
            }
        }

        if (bNeedProcessing)
        {
            boolean bHandled = false;

            if (pMsg.getMsgID() == kMsgCmd)
            {
                TCCommand cmdObj = new TCCommand(pMsg, transport
                        .getObjectEncoding());
                String strCommand = cmdObj.getMethodName();
                Integer trxID = new Integer(0);

                if (cmdObj.getTrxID() != null)
                {
                    trxID = new Integer(((Number) cmdObj.getTrxID()).intValue());
                }

                // Id 1 is handled as the reply to the connect command: _result marks the transport
                // connected and unblocks stream 0, _error marks it disconnected, and in both cases
                // the status map goes to the status sinks.
                if (trxID.intValue() == 1)
                {
                    if (strCommand.equalsIgnoreCase("_result"))
                    {
                        transport._connected = true;
                        RtmpTransport.Stream s0 = transport._stream0;
                        if (s0 != null)
                        {
                            s0._blocked = false;
                            // commands queued while connecting go out now
                            transport.triggerWrite();
                        }
                    }
                    else if (strCommand.equalsIgnoreCase("_error"))
                    {
                        transport._connected = false;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) cmdObj
                            .getArg(0);
                    // bHandled comes from dispatchImmediate(StatusInfo), which is false when no
                    // status sink is registered, so the reply is then also logged as unhandled.
                    bHandled = dispatchImmediate(new StatusInfo((String) map
                            .get("level"), (String) map
                            .get("code"), (String) map
                            .get("description"), map
                            .get("details")));
                }
                else if (trxID.intValue() == 0
                        && strCommand.equalsIgnoreCase("close"))
                {
                    // ignore
                }
                else if (trxID.intValue() == 0
                        && strCommand.equals("onStatus"))
                {
                    // Status events with id 0 and method onStatus carry their status map in the
                    // first argument.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) cmdObj
                            .getArg(0);
                    bHandled = dispatchImmediate(new StatusInfo((String) map
                            .get("level"),
                            (String) map.get("code"),
                            (String) map.get("description"), map
                                    .get("details")));
                }
                else if (transport._pendingStreams.containsKey(trxID))
                {
                    // Checked before the _result branch, so a reply to a pending createStream
                    // never reaches _responseObjects; its first argument is the server stream id,
                    // for example 1.0 becomes key 1.
                    Integer sid = new Integer(((Number) cmdObj.getArg(0))
                            .intValue());
                    _log.info("Server created stream " + sid);
                    // Moving the stream into _streams under the server id lets later media for
                    // that id pass the receive-flag filter above.
                    RtmpTransport.Stream s = transport._pendingStreams.remove(trxID);
                    transport._streams.put(sid, s);
                    // unblocked first: setStreamID triggers the write that sends what is queued
                    s._blocked = false;
                    s.setStreamID(sid);
                    bHandled = true;
                }
                else if (strCommand.equals("_result"))
                {
                    // An id with no registered handler leaves bHandled false and ends in the
                    // unhandled logging.
                    OnResultHandler orh = (OnResultHandler) _responseObjects
                            .remove(trxID);

                    if (orh != null)
                    {
                        orh.onResult(cmdObj.getArg(0));
                        bHandled = true;
                    }
                }
                else if (strCommand.equals("_error"))
                {
                    // The removed handler gets the error map as a StatusInfo, as in the ping path.
                    OnResultHandler orh = (OnResultHandler) _responseObjects
                            .remove(trxID);

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) cmdObj
                            .getArg(0);

                    if (orh != null)
                    {
                        orh.onStatus(new StatusInfo((String) map
                                .get("level"), (String) map
                                .get("code"), (String) map
                                .get("description"), map
                                .get("details")));
                        bHandled = true;
                    }
                }
                else
                {
                    // Other commands are calls from the server; reflective dispatch also sends the
                    // reply when the id is neither null nor 0.
                    String methodName = cmdObj.getMethodName();
                    Object[] args = new Object[cmdObj.getNumArgs()];

                    for (int i = 0; i < args.length; i++)
                    {
                        args[i] = cmdObj.getArg(i);
                    }

                    bHandled = dispatchImmediate(transport, methodName, cmdObj
                            .getTrxID(), args);
                }

                // Also reached by a close with id 0, which the ignore branch leaves unhandled, so
                // it is logged and passed to the unhandled sinks too.
                if (!bHandled)
                {
                    // if its a result, error or status, still dispatch it
                    // but log a complaint
                    _log.error("Unhandled command message");
                    _log.error("method = " + cmdObj.getMethodName());
                    _log.error("trxid = " + cmdObj.getTrxID());
                    _log.error("cmdData = " + cmdObj.getCmdData());
                    _log.error("numArgs = " + cmdObj.getNumArgs());
                    _log.error("arg0 = " + cmdObj.getArg(0));
                }
            }
            else if (pMsg.getMsgID() == kMsgData)
            {
                // Data messages carry no transaction id: the first decoded value is the method
                // name, and values are read until the END_MARKER object, compared by identity.
                TCJavaSerializer serializer = new TCJavaSerializer(pMsg
                        .getMsgBuffer(), pMsg.getMsgLen(), transport
                        .getObjectEncoding());

                String methodName = (String) serializer.GetVar(false);

                List<Object> argsList = new LinkedList<Object>();

                for (;;)
                {
                    Object arg = serializer.GetVar(false);

                    if (arg == TCJavaSerializer.END_MARKER)
                    {
                        break;
                    }

                    argsList.add(arg);
                }

                // With a null id no reply is owed, so the call returns true and data messages
                // never reach the unhandled sinks.
                bHandled = dispatchImmediate(transport, methodName, null,
                        argsList.toArray());
            }
            else if (pMsg.getMsgID() == kMsgContainer)
            {
                // Every container sink is called whatever it returns; bHandled stays false, so the
                // message also reaches the unhandled sinks.
                for (Iterator<Object> it = _containerSinks.iterator(); it
                        .hasNext();)
                {
                    OnMessageHandler omh = (OnMessageHandler) it.next();
                    omh.onMessage(pMsg);
                }
            }
            
            // Also reached by audio, video and any other type that no branch above handles.
            if (!bHandled)
            {
                for (Iterator<Object> it = _onUnhandledSinks.iterator(); it
                        .hasNext();)
                {
                    OnMessageHandler omh = (OnMessageHandler) it.next();
                    omh.onUnhandledMessage(pMsg);
                }
            }
            
        }

        return true;
    }

    /**
     * Queues status delivery on the worker pool; the caller does not wait for the sinks.
     */
    public void dispatch(StatusInfo statusInfo)
    {
        _tpool.addTask(new DispatchStatusInfoTask(statusInfo));
    }

    /**
     * Returns false only when no status sink is registered; otherwise it calls each sink from the
     * snapshot in registration order and returns true.
     */
    public boolean dispatchImmediate(StatusInfo statusInfo)
    {
        Iterator<Object> it = _onStatusSinks.iterator();

        if (!it.hasNext()) { return false; }

        while (it.hasNext())
        {
            OnStatusHandler osh = (OnStatusHandler) it.next();
            osh.onStatus(statusInfo);
        }

        return true;
    }

    /**
     * Queues sync delivery on the worker pool.
     */
    public void dispatchSync(List<Object> syncInfoList)
    {
        _tpool.addTask(new DispatchSyncTask(syncInfoList));
    }

    /**
     * Same contract as the status version: false only when there are no sync sinks.
     */
    public boolean dispatchImmediateSync(List<Object> syncInfoList)
    {
        Iterator<Object> it = _onSyncSinks.iterator();

        if (!it.hasNext()) { return false; }

        while (it.hasNext())
        {
            OnSyncHandler osh = (OnSyncHandler) it.next();
            osh.onSync(syncInfoList);
        }

        return true;
    }

    /**
     * Queues a reflective call on the worker pool; the success or failure reply is sent from that
     * worker thread.
     */
    public void dispatch(RtmpTransport transport, String methodName,
            Object trxId, Object[] args)
    {
        _tpool.addTask(new DispatchMethodTask(transport, methodName, trxId,
                args));
    }

    /**
     * Tries the call on every remote-call sink in turn and sends at most one reply, whichever sink
     * succeeds first.
     */
    public boolean dispatchImmediate(RtmpTransport transport,
            String methodName, Object trxId, Object[] args)
    {
        // Null arguments are typed as Object; findMethod matches them by their null value rather
        // than by this type.
        Class<?>[] argTypes = new Class[args.length];

        for (int i = 0; i < args.length; i++)
        {
            argTypes[i] = args[i] == null ? Object.class : args[i].getClass();
        }

        // okCall starts true when no reply is owed (a null id, or a Number equal to 0) and turns
        // true once a reply is sent; a non-Number id counts as owing one.
        boolean okCall = (trxId == null);

        if ((trxId != null) && trxId instanceof Number)
        {
            // a trxId of 0 needs no result message
            if ((((Number) trxId).intValue()) == 0)
            {
                okCall = true;
            }
        }

        for (Iterator<Object> it = _onRemoteCallSinks.iterator(); it.hasNext();)
        {
            OnRemoteCallHandler och = (OnRemoteCallHandler) it.next();
            Class<?> ochcls = och.getClass();

            try
            {
                Method method = findMethod(ochcls, methodName, argTypes, args);
                // Public methods inherited from Object, such as toString, are refused and handled
                // like a missing method, which sends the call to onResolve.
                if (method.getDeclaringClass() == Object.class)
                {
                    throw new NoSuchMethodException(methodName);
                }
                // Numbers are converted in place, so later sinks in the loop see the converted
                // values while argTypes keeps the original classes.
                adjustArguments(method.getParameterTypes(), argTypes, args);
                long startTime = System.currentTimeMillis();
                Object result = method.invoke(och, args);
                long executionTime = System.currentTimeMillis() - startTime;
                // When the first argument is a HashMap, its "method" entry names the metric
                // instead of methodName; a map without that key records under null.
                if (args.length > 0 && args[0] instanceof HashMap)
                {
                    String tmpName = (String) ((HashMap<?, ?>) args[0])
                            .get("method");
                    MethodStats.recordMethodMetric(tmpName, executionTime);
                }
                else
                {
                    MethodStats.recordMethodMetric(methodName, executionTime);
                }

                // Clearing trxId and setting okCall stops later sinks in the loop from replying
                // again.
                if (!okCall)
                {
                    sendResultMessage(transport, trxId, result);
                    okCall = true;
                    trxId = null;
                }
            }
            catch (NoSuchMethodException | SecurityException
                    | IllegalAccessException | InvocationTargetException e)
            {
                // An exception thrown by the invoked method arrives wrapped in
                // InvocationTargetException, so a method that fails also falls back to onResolve.
                try
                {
                    Object result = och.onResolve(methodName, args);

                    if (!okCall)
                    {
                        sendResultMessage(transport, trxId, result);
                        okCall = true;
                        trxId = null;
                    }
                }
                catch (NoSuchMethodException ee)
                {
                }
            }
        }

        // True only when a reply was owed and no sink produced one; a call that owes no reply
        // returns true even if no sink took it.
        if (!okCall)
        {
            sendCallFailedMessage(transport, trxId, methodName);
            return false;
        }

        return true;
    }

    /**
     * Queues a success reply that carries result for the given id on the transport's command
     * queue.
     */
    public void sendResultMessage(RtmpTransport transport, Object trxId,
            Object result)
    {
        TCCommand response = new TCCommand(transport.getObjectEncoding());
        response.setTrxID(trxId);
        response.setResponseSuccess();
        response.setUserArg(result);
        transport.queueCommandMessage(response.getCommandResponse());
    }

    /**
     * Queues an error reply with code NetConnection.Call.Failed naming the method, and logs the
     * failure.
     */
    public void sendCallFailedMessage(RtmpTransport transport, Object trxId,
            String methodName)
    {
        TCCommand response = new TCCommand(transport.getObjectEncoding());
        response.setTrxID(trxId);
        response.setResponseFailure();
        response.setInfoObj("error", "NetConnection.Call.Failed",
                "Invalid method name " + methodName);
        transport.queueCommandMessage(response.getCommandResponse());
        _log.error("NetConnection.Call.Failed, Invalid method name "
                + methodName);
    }

    /**
     * Tries the exact public signature first, then scores every public method with the same name
     * and arity and keeps the lowest score; on a tie, the method getMethods lists first is kept.
     */
    public static Method findMethod(Class<?> cls, String methodName,
            Class<?>[] argTypes, Object[] argVals) throws NoSuchMethodException
    {
        Method method = null;

        try
        {
            method = cls.getMethod(methodName, argTypes);
        }
        catch (NoSuchMethodException e)
        {
            Method[] allMethods = cls.getMethods();
            method = null;
            int closest = Integer.MAX_VALUE;

            for (int i = 0; i < allMethods.length; i++)
            {
                Class<?>[] parTypes = allMethods[i].getParameterTypes();

                if (!methodName.equals(allMethods[i].getName())
                        || parTypes.length != argTypes.length)
                {
                    continue;
                }

                int distance = 0;
                boolean tryMethod = true;

                for (int j = 0; j < argTypes.length; j++)
                {
                    // A null value fits any reference parameter at no cost; for a primitive
                    // parameter its Object type fails both tests below, so the method is rejected.
                    if (argVals[j] == null && !parTypes[j].isPrimitive())
                    {
                        continue;
                    }

                    if (parTypes[j] == Object.class)
                    {
                        continue;
                    }

                    // Only boolean is matched to its wrapper here; a Double reaches primitive
                    // numeric parameters through getNumberTypeDistance instead.
                    if ((parTypes[j] == Boolean.TYPE)
                            && (argTypes[j] == Boolean.class))
                    {
                        continue;
                    }

                    // For example, a Double 2.0 scores 1 against run(int) and 0 against run(long),
                    // so run(long) wins; a Double against a Number parameter is assignable but not
                    // exact and scores 1.
                    if (!parTypes[j].isAssignableFrom(argTypes[j]))
                    {
                        int dist = getNumberTypeDistance(parTypes[j],
                                argTypes[j]);
                        if (dist < 0)
                        {
                            tryMethod = false;
                            break;
                        }
                        distance += dist;
                    }
                    else
                    {
                        if (parTypes[j] != argTypes[j])
                        {
                            distance++;
                        }

                        // Early pruning only follows assignable arguments; a candidate pushed past
                        // closest by numeric costs is still dropped by the strict less-than below.
                        if (distance > closest)
                        {
                            tryMethod = false;
                            break;
                        }
                    }
                }

                if (tryMethod)
                {
                    if (distance < closest)
                    {
                        closest = distance;
                        method = allMethods[i];
                    }
                }
            }

            // No candidate survived scoring; the exception carries no message.
            if (method == null)
            {
                throw new NoSuchMethodException();
            }
        }

        return method;
    }

    /**
     * Scores how far a Double must be narrowed to reach dstType, wrapper or primitive: 0 for
     * double and long, 1 for float and int, 2 for short, 3 for byte; any other pair returns -1,
     * which rejects the method.
     */
    public static int getNumberTypeDistance(Class<?> dstType, Class<?> srcType)
    {
        if (srcType == Double.class)
        {
            if ((dstType == Double.class) || (dstType == Double.TYPE)) return 0;
            if ((dstType == Long.class) || (dstType == Long.TYPE)) return 0;
            if ((dstType == Float.class) || (dstType == Float.TYPE)) return 1;
            if ((dstType == Integer.class) || (dstType == Integer.TYPE))
                return 1;
            if ((dstType == Short.class) || (dstType == Short.TYPE)) return 2;
            if ((dstType == Byte.class) || (dstType == Byte.TYPE)) return 3;
        }

        return -1;
    }

    /**
     * Converts each non-null Number to the wrapper of its parameter's numeric type through
     * Number's narrowing methods; for example, 3.7 for an int becomes 3 and 300.0 for a byte
     * becomes 44, while non-numeric parameters leave the value as is.
     */
    public static void adjustArguments(Class<?>[] parTypes,
            Class<?>[] argTypes, Object[] argVals)
    {
        for (int i = 0; i < argVals.length; i++)
        {
            if ((argVals[i] != null) && Number.class.isAssignableFrom(argTypes[i]))
            {
                if ((parTypes[i] == Double.class)
                        || (parTypes[i] == Double.TYPE))
                {
                    argVals[i] = new Double(((Number) argVals[i]).doubleValue());
                }
                else if ((parTypes[i] == Float.class)
                        || (parTypes[i] == Float.TYPE))
                {
                    argVals[i] = new Float(((Number) argVals[i]).floatValue());
                }
                else if ((parTypes[i] == Long.class)
                        || (parTypes[i] == Long.TYPE))
                {
                    argVals[i] = new Long(((Number) argVals[i]).longValue());
                }
                else if ((parTypes[i] == Integer.class)
                        || (parTypes[i] == Integer.TYPE))
                {
                    argVals[i] = new Integer(((Number) argVals[i]).intValue());
                }
                else if ((parTypes[i] == Short.class)
                        || (parTypes[i] == Short.TYPE))
                {
                    argVals[i] = new Short(((Number) argVals[i]).shortValue());
                }
                else if ((parTypes[i] == Byte.class)
                        || (parTypes[i] == Byte.TYPE))
                {
                    argVals[i] = new Byte(((Number) argVals[i]).byteValue());
                }
            }
        }
    }

    /**
     * Keeps a live collection for writers and a lazily built read-only copy for readers; add and
     * remove drop the copy, and the next iterator call rebuilds it. Loops therefore walk a fixed
     * snapshot, and a sink that registers or unregisters during dispatch only affects later
     * dispatches.
     */
    static class SyncCollection
    {
        Collection<Object> _r = null;
        Collection<Object> _w = null;

        SyncCollection(Collection<Object> collection)
        {
            // A null argument falls back to a list, which, unlike the LinkedHashSets used above,
            // keeps duplicates.
            _w = (collection == null) ? new LinkedList<Object>() : collection;
        }

        public synchronized Iterator<Object> iterator()
        {
            if (_r == null)
            {
                _r = Collections.unmodifiableCollection(new LinkedList<Object>(
                        _w));
            }

            return _r.iterator();
        }

        public synchronized boolean add(Object o)
        {
            _r = null;
            return _w.add(o);
        }

        public synchronized boolean remove(Object o)
        {
            _r = null;
            return _w.remove(o);
        }
    }

    /**
     * Each task class below only captures its arguments and calls the matching immediate method,
     * so the work runs on whichever thread executes the task.
     */
    class DispatchMessageTask implements Runnable
    {
        RtmpTransport _transport;

        TCMessage _message;

        public DispatchMessageTask(RtmpTransport transport, TCMessage mesg)
        {
            _transport = transport;
            _message = mesg;
        }

        public void run()
        {
            dispatchImmediate(_transport, _message);
        }
    }

    class DispatchStatusInfoTask implements Runnable
    {
        StatusInfo _statusInfo;

        public DispatchStatusInfoTask(StatusInfo sinfo)
        {
            _statusInfo = sinfo;
        }

        public void run()
        {
            dispatchImmediate(_statusInfo);
        }
    }

    /**
     * Created by dispatch when the command's id has a registered ping handler, and run on _ppool.
     */
    class DispatchPingTask implements Runnable
    {
        RtmpTransport _transport;

        TCMessage _message;

        public DispatchPingTask(RtmpTransport transport, TCMessage mesg)
        {
            _transport = transport;
            _message = mesg;
        }

        public void run()
        {
            dispatchPingImmediate(_transport, _message);
        }
    }

    class DispatchSyncTask implements Runnable
    {
        List<Object> _list;

        public DispatchSyncTask(List<Object> list)
        {
            _list = list;
        }

        public void run()
        {
            dispatchImmediateSync(_list);
        }
    }

    /**
     * Created by dispatch(transport, methodName, trxId, args); the args array is converted in
     * place when the call runs.
     */
    class DispatchMethodTask implements Runnable
    {
        RtmpTransport _transport;

        String _methodName;

        Object _trxId;

        Object[] _args;

        public DispatchMethodTask(RtmpTransport transport, String methodName,
                Object trxId, Object[] args)
        {
            _transport = transport;
            _methodName = methodName;
            _trxId = trxId;
            _args = args;
        }

        public void run()
        {
            dispatchImmediate(_transport, _methodName, _trxId, _args);
        }
    }
}
