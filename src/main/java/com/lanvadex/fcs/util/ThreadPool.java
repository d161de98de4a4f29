/*
 * Wraps a ThreadPoolExecutor whose thread counts, idle time and queue come from FCSJProperties,
 * keyed by the pool's name. Named pools are shared through a class-wide WeakHashMap: get creates a
 * pool on first request and returns it afterwards, and shutdownAll halts each pool still in the
 * map. setFromConfig is what builds the executor, so the constructors must finish before addTask
 * or getStats run.
 */
package com.lanvadex.fcs.util;

import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.shared.Globals;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool {
    private static Logger _log = null;

    /**
     * Keys are held weakly, so an entry can disappear once its name string is no longer strongly
     * referenced elsewhere.
     */
    static WeakHashMap<String,ThreadPool> _pools = new WeakHashMap<String,ThreadPool>();

    private ThreadPoolExecutor _pool;

    /**
     * Defaults used when configuration is absent; the ping pool always keeps them, since
     * setFromConfig skips config for that name.
     */
    int _minThreads = 1;
    int _maxThreads = 5;
    int _maxIdleTime = 5000;
    int _maxIOQueueSize = 4000;
    int _maxWorkerQueueSize = 50;
    /**
     * No configuration key sets this; it only sizes the ping pool's queue.
     */
    int _maxPingQueueSize = 10;

    String _name = null;

    public ThreadPool() {
        setFromConfig();
    }

    /**
     * Clamps the arguments, e.g. min -3 becomes 0, max 2 with min 3 becomes 6, and negative idle
     * becomes 100 ms. It reads no config; the executor queues up to the default worker queue size
     * before it adds threads above min.
     */
    public ThreadPool(int minThreads, int maxThreads, int maxIdleTime) {
        _minThreads = minThreads < 0 ? 0 : minThreads;
        _maxThreads = maxThreads < _minThreads ? _minThreads * 2 : maxThreads;
        _maxIdleTime = maxIdleTime < 0 ? 100 : maxIdleTime;
        _pool = new ThreadPoolExecutor( _minThreads, _maxThreads, _maxIdleTime, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>( _maxWorkerQueueSize ), new FCSjThreadFactory(_name) );
    }

    public ThreadPool(String name)
    {
        _name = name;
        setFromConfig();
    }

    public static ThreadPool get()
    {
        return get(null);
    }

    /**
     * createPool looks the name up and creates a missing pool under the class lock, as the weak map
     * changes itself on reads; one name gets one pool.
     */
    public static ThreadPool get(String name)
    {
        return createPool(name);
    }

    private static synchronized final ThreadPool createPool(String name)
    {
        ThreadPool pool = _pools.get(name);
        if (pool == null) {
            pool = new ThreadPool(name);
            _pools.put(name, pool);
        }
        return pool;
    }

    public synchronized void shutdown() {
        _minThreads = 0;
        _maxIdleTime = 0;
        // Wakes any thread waiting on this pool's monitor.
        notifyAll();
    }

    public void setFromConfig()
    {
        if(_log == null)
            _log = LoggerFactory.getLogger(NetConnection.class);
        FCSJProperties props = FCSJProperties.getConfigProps();
        if( props != null ) {
            try {
                // Ping pools skip the whole block, so none of these sizes nor the log line apply
                // to them.
                if( !Globals.PING_THREADS.equals( _name ) /* don't override hardcoded min max threads for ping threads */) {
                    // Each size first looks for a key ending in this pool's name and falls back to
                    // the key ending in .default.
                    _minThreads = getIntFromConfig( props, FCSJProperties.PROP_MIN_THREADS, 1 );
                    _maxThreads = getIntFromConfig( props, FCSJProperties.PROP_MAX_THREADS, 5 );
                    _maxIdleTime = getIntFromConfig( props, FCSJProperties.PROP_MAX_IDLE, 5000 );

                    // Queue sizes, unlike thread counts, are read from single keys shared by all
                    // pools.
                    _maxIOQueueSize = props.getIntValue(FCSJProperties.PROP_MAX_IO_QUEUE_SIZE, 4000);
                    _maxWorkerQueueSize = props.getIntValue(FCSJProperties.PROP_MAX_WORKER_QUEUE_SIZE, 50);

                    _log.info("Loading ThreadPool (" + _name + ") config; minThreads: " + _minThreads +
                                                       " maxThreads: " + _maxThreads + " maxIdleTime: " + _maxIdleTime +
                                                       " maxIOQueueSize: " + _maxIOQueueSize + " maxWorkerQueueSize: " + _maxWorkerQueueSize);
                }
            } catch(FCSJPropsException e) {
                e.printStackTrace();
            }
        }
        BlockingQueue<Runnable> queue = null;
        // With equal min and max, an unbounded queue is used, since the pool never grows past
        // core. Otherwise a bounded queue lets ThreadPoolExecutor add threads above min once the
        // queue fills; pools of other names queue as many tasks as the worker pool.
        if( _maxThreads == _minThreads ) {
            queue = new LinkedBlockingQueue<Runnable>();
        } else if( Globals.IO_THREADS.equals( _name ) ) {
            _log.info("Setting io threadpool queue size to: " + _maxIOQueueSize);
            queue = new ArrayBlockingQueue<Runnable>( _maxIOQueueSize ); // queue size
        } else if( "FCSj_SSL_IO".equals( _name ) ) {
            _log.info("Setting ssl io threadpool queue size to: " + _maxIOQueueSize);
            queue = new ArrayBlockingQueue<Runnable>( _maxIOQueueSize ); // queue size
        } else if( Globals.WORKER_THREADS.equals( _name ) ) {
            _log.info("Setting worker threadpool queue size to: " + _maxWorkerQueueSize);
            queue = new ArrayBlockingQueue<Runnable>( _maxWorkerQueueSize ); // queue size
        } else if( Globals.PING_THREADS.equals( _name ) ) {
            _log.info("Setting ping threadpool queue size to: " + _maxPingQueueSize);
            queue = new ArrayBlockingQueue<Runnable>( _maxPingQueueSize ); // queue size
        } else {
            queue = new ArrayBlockingQueue<Runnable>( _maxWorkerQueueSize ); // queue size
        }
        // The thread factory names this pool's threads after _name followed by a running count.
        _pool = new ThreadPoolExecutor( _minThreads, _maxThreads, _maxIdleTime, TimeUnit.MILLISECONDS, queue, new FCSjThreadFactory(_name) );
    }

    private final int getIntFromConfig(FCSJProperties props, String prefix, int default_value) throws FCSJPropsException
    {
        int intValue = default_value;

        try {
            // For prefix P and name N the key is P.N; if that lookup throws, P.default is read
            // with default_value as the fallback.
            intValue = props.getIntValue(prefix + "." + _name);
        } catch(Exception e) {
            intValue = props.getIntValue(prefix + ".default", default_value);
        }

        return intValue;
    }

    public synchronized void halt() {
        // ThreadPoolExecutor.shutdown stops new tasks from being accepted but lets queued and
        // running ones finish; it does not wait for them.
        _pool.shutdown();
        shutdown();
    }

    public synchronized void addTask( Runnable job ) {
        if(_log.isDebugEnabled()) {
            _log.info( _name + " Adding Task;  Current pending: " + getStats().pending + " poolSize: " + getStats().threads + " remainCapacity: " + _pool.getQueue().remainingCapacity() );
        }
        // The executor starts a new thread while fewer than min exist, and otherwise queues the
        // task. Once the queue is full it adds threads up to max; beyond that, or after halt,
        // execute throws RejectedExecutionException.
        _pool.execute( job );
    }

    public synchronized Stats getStats() {
        Stats stats = new Stats();
        // Pending counts tasks waiting in the queue, not those running; threads is the current
        // number of live threads.
        stats.pending = _pool.getQueue().size();
        stats.threads = _pool.getPoolSize();
        return stats;
    }

    public static class Stats {
        public int pending = 0;
        public int threads = 0;
    }

    public static void shutdownAll() {
        Iterator<ThreadPool> i = _pools.values().iterator();
        while( i.hasNext() ) {
            ThreadPool pool = i.next();
            // Each pool is halted in turn; an exception from one is logged and does not stop the
            // rest.
            try {
                pool.halt();
            } catch( Exception e ) {
                if( _log != null ) {
                    _log.error("ThreadPool shutdown", e);
                }
            }
        }
    }

    private class FCSjThreadFactory implements ThreadFactory
    {
        private String name;
        private int count;

        public FCSjThreadFactory( String name )
        {
            this.name = name;
            this.count = 0;
        }

        public Thread newThread( Runnable r )
        {
            Thread thread = new Thread(r);
            // The prefix increment runs first, so the first thread is name:1; each thread inherits
            // daemon status from the thread that creates it.
            thread.setName(name + ":" + ++count);
            return thread;
        }
    }
}
