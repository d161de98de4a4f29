package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;

public class SyncNetConnection extends NetConnection
{
    /**
     * Milliseconds, since both are passed to Object.wait: 20 s to connect, 10 s per call, and 0
     * means wait without limit.
     */
    long _connectTimeout = 20000;
    long _callTimeout = 10000;
    
    /**
     * Only the first status counts; later ones are ignored, so the value the waiter reads cannot
     * change after it wakes.
     */
    public class OnStatus implements OnStatusHandler
    {    
        public StatusInfo statusInfo;
        public boolean fired = false;
        
        public synchronized void onStatus (StatusInfo sinfo) 
        {
            if (!fired) {
                fired = true;
                statusInfo = sinfo;
                notify();
            }
        }
    }
    
    /**
     * After firing, a null statusInfo means a result arrived, and a non-null one means an error or
     * a timeout.
     */
    public class OnResult implements OnResultHandler
    {
        public boolean fired = false;
        public Object result = null;
        public StatusInfo statusInfo = null;
        
        public synchronized void onStatus (StatusInfo sinfo) 
        {
            if (!fired) {
                fired = true;
                statusInfo = sinfo;
                notify();
            }
        }

        public synchronized void onResult (Object res) 
        {
            if (!fired) {
                fired = true;
                result = res;
                // Clears the preset timeout status, which is how callWait tells success from
                // failure.
                statusInfo = null;
                notify();
            }
        }
    }
    
    /**
     * statusInfo is set only when built from a StatusInfo; it stays null when wrapping a
     * Throwable.
     */
    public class RemoteException extends Exception 
    {
    	private static final long serialVersionUID = 3716557549388703968L;
    	public StatusInfo statusInfo = null;
        
        RemoteException() {
            super();
        }
        
        RemoteException(StatusInfo info) {
            super(info.toString());
            statusInfo = info;
        }
        
        RemoteException(Throwable t) {
            super(t);
        }
    }
    
    public SyncNetConnection() {
        super();
    }

    public SyncNetConnection(String type) {
        super(type);
    }
    
    public long getConnectTimeout() {
        return _connectTimeout;
    }
    
    public void setConnectTimeout(long timeout) {
        _connectTimeout = timeout;
    }
    
    public long getCallTimeout() {
        return _callTimeout;
    }
    
    public void setCallTimeout(long timeout) {
        _callTimeout = timeout;
    }
    
    /**
     * Implements a synchronous (blocking call) to the NetConnection.connect
     * method. Blocks until an onStatus call is received on the current 
     * connect attempt, or until the timeout has expired. 
     * @param uri The URI to the application to which the client intends to 
     *   connect; for example, rtmp:video/test1 if the application name is video.
     * @param args Optional parameters to pass to application.
     */
    public synchronized void connectWait(String uri, Object[] args, long timeout) throws RemoteException
    {
        // This method is synchronized on the connection, so concurrent connects queue up; callWait
        // is not, and each call gets its own handler.
        OnStatus osh = new OnStatus();
        // Preset failure: if the wait times out without onStatus, this is the status checked
        // below.
        osh.statusInfo = new StatusInfo
            ("error", "NetConnection.Connect.Failed", "Connection timed out.", null);
        
        // lock in advance
        synchronized(osh) {
            // onStatus also locks osh, so it cannot notify until wait releases the lock; without
            // this, an early reply would be missed and the wait would run to its full timeout.
            try {
                registerSink(osh);
                super.connect (uri, args);
                // A negative timeout makes wait throw, and that is wrapped as a RemoteException.
                osh.wait(timeout);
            } catch (Exception ie) {
                ie.printStackTrace();
                throw new RemoteException(ie);
            } finally {
                unregisterSink(osh);
            }
            
            // Any code other than success, including the preset timeout, fails the connect.
            if (!osh.statusInfo.getCode().equals("NetConnection.Connect.Success")) {
                System.out.println(osh.statusInfo.getCode());
                throw new RemoteException(osh.statusInfo);
            }
        }
    }
 
    /**
     * Implements a synchronous (blocking call) to the NetConnection.call
     * method. Blocks until an onResult call is received on the current 
     * call, or until the timeout has expired. 
     * @param methodName The name of the remote method (procedure) to call.
     * @param args Optional parameters to pass to application.
     * @return The result of executing the specified method.
     */    
    public Object callWait(String methodName, Object[] args, long timeout) throws RemoteException 
    {
        OnResult orh = new OnResult();
        // Stays in place if the wait times out, so a timeout throws.
        orh.statusInfo = new StatusInfo
            ("error", "NetConnection.Call.Failed", "Call timed out.", null);
        
        // lock in advance
        synchronized(orh) {
            // Same ordering as connectWait: the handler cannot notify before wait starts.
            try {
                super.call (methodName, orh, args);
                orh.wait(timeout);
            } catch (InterruptedException ie) {
                throw new RemoteException(ie);
            } finally {
                unregisterSink(orh);
            }
            
            if (orh.statusInfo != null) {
                throw new RemoteException(orh.statusInfo);
            }
            return orh.result;
        }
    }
    
    /**
     * These overloads build the argument array and use the configured default timeout.
     */
    public void connectWait(String uri) throws RemoteException
    {
        connectWait (uri, new Object[] {});
    }
    
    public void connectWait(String uri, Object arg0) throws RemoteException
    {
        connectWait (uri, new Object[] {arg0});
    }
    
    public void connectWait(String uri, Object arg0, Object arg1) 
        throws RemoteException
    {
        connectWait (uri, new Object[] {arg0, arg1});
    }

    public void connectWait(String uri, Object arg0, Object arg1, Object arg2) 
        throws RemoteException
    {
        connectWait (uri, new Object[] {arg0, arg1, arg2});
    }
    
    public void connectWait(String uri, Object[] args) throws RemoteException
    {
        connectWait (uri, args, _connectTimeout);
    }
    
    public Object callWait(String methodName) throws RemoteException
    {
        return callWait (methodName, new Object[] {});
    }
    
    public Object callWait(String methodName, Object arg0) throws RemoteException
    {
        return callWait (methodName, new Object[] {arg0});
    }
    
    public Object callWait(String methodName, Object arg0, Object arg1) 
        throws RemoteException
    {
        return callWait (methodName, new Object[] {arg0, arg1});
    }

    public Object callWait(String methodName, Object arg0, Object arg1, Object arg2) 
        throws RemoteException
    {
        return callWait (methodName, new Object[] {arg0, arg1, arg2});
    }
    
    public Object callWait(String methodName, Object[] params) throws RemoteException
    {
        return callWait (methodName, params, _callTimeout);
    }
}
