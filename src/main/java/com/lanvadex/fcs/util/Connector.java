/*
 * Runs one NIO selector thread that registers Transports, applies interest-op changes and
 * removals, and dispatches ready keys to each Transport's onSelection. Other threads queue
 * requests through add, remove and setInterestOps, then wake the selector so the loop applies them
 * on its own thread. getDefault lazily creates a shared daemon instance that is held only weakly.
 * On shutdown or a select failure, the loop unregisters and aborts every Transport still
 * registered and closes the selector.
 */
package com.lanvadex.fcs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector extends Thread
{
	/**
	 * Bounds, in milliseconds, of the idle back-off sleep in run().
	 */
	static final int MIN_DELAY = 32;

	static final int MAX_DELAY = 256;

	/**
	 * Cleared by run() on exit, so the next getDefault call starts a fresh connector.
	 */
	static WeakReference<com.lanvadex.fcs.util.Connector> _defaultConnectorRef = new WeakReference<Connector>(null);

	volatile boolean _shutdown = false;
	Selector _selector = null;
	/**
	 * Guarded by synchronizing on itself; the two lists below are synchronized wrappers instead.
	 */
	LinkedList<Transport> _pending = new LinkedList<Transport>();
	List<Transport> _removals = Collections.synchronizedList(new LinkedList<Transport>());
	List<Transport> _interestOps = Collections.synchronizedList(new LinkedList<Transport>());
	long _logtime = 0;
	
	/**
	 * Outstanding count, maintained by incrOutstanding() and decrOutstanding().
	 */
	static int _outstanding = 0;

	private static Logger _log = null;

	public Connector() throws IOException
	{
		if(_log == null)
		{
			_log = LoggerFactory.getLogger(Connector.class);
		}

		_selector = Selector.open();

		return;
	}

	/**
	 * Class-level synchronization makes concurrent callers share one instance; returns null if
	 * Selector.open fails.
	 */
	public static synchronized Connector getDefault()
	{
		Connector connector = null;

		try
		{
			connector = _defaultConnectorRef.get();
			if(connector == null)
			{
				connector = new Connector();
				_defaultConnectorRef = new WeakReference<Connector>(connector);
				connector.setName("FCSj Connector");
				connector.setDaemon(true);
				connector.start();
			}
		}
		catch (IOException iox)
		{
			iox.printStackTrace();
			connector = null;
		}

		return connector;
	}

	public void shutdown()
	{
		_shutdown = true;
		// Makes a blocked select return early so the loop sees the flag.
		_selector.wakeup();

		return;
	}

	public void add(Transport t)
	{
		synchronized(_pending)
		{
			_pending.add(t);
		}
		
		// Registration happens in processPending on the selector thread, because registering from
		// another thread would block while select is in progress.
		_selector.wakeup();

		return;
	}

	public void remove(Transport t)
	{
		_removals.add(t);

		_selector.wakeup();

		return;
	}

	public void setInterestOps(Transport t)
	{
		_interestOps.add(t);

		_selector.wakeup();

		return;
	}

	/**
	 * Drains every queued transport under the lock and reports whether any were registered.
	 */
	boolean processPending()
	{
		boolean processed = false;

		synchronized(_pending)
		{
			while(_pending.isEmpty() == false)
			{
				Transport t = _pending.removeFirst();
				t.register(_selector);
				processed = true;
			}

			return processed;
		}
	}

	boolean processRemovals()
	{
		boolean processed = false;

		while(_removals.isEmpty() == false)
		{
			Transport t = _removals.remove(0);
			t.unregister(_selector);
			processed = true;
		}

		return processed;
	}

	boolean processInterestOps()
	{
		boolean processed = false;

		while(_interestOps.isEmpty() == false)
		{
			Transport t = _interestOps.remove(0);
			t.onInterestOps();
			processed = true;
		}

		return processed;
	}

	boolean processSelected()
	{
		boolean processed = false;
		SelectionKey sk;
		
		Iterator<SelectionKey> i = _selector.selectedKeys().iterator();

		while(i.hasNext())
		{
			try
			{
				sk = i.next();
				// The selector never removes keys from its selected set itself, so without this
				// each key would be handled again on later passes.
				i.remove();
				Transport t = (Transport) sk.attachment();
				t.onSelection(sk);
				processed = true;
			}
			catch (Exception x)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream pw = new PrintStream(baos);

				x.printStackTrace(pw);
				_log.error(baos.toString());
			}
		}

		return processed;
	}
	
	/**
	 * Static counter shared by all connectors and guarded by the class lock.
	 */
	static synchronized void incrOutstanding()
	{
		_outstanding++;
	}
	
	static synchronized void decrOutstanding()
	{
		_outstanding--;
	}
	
	static synchronized int getOutstanding()
	{
		return(_outstanding);
	}
	
	/**
	 * Idle back-off: with nothing processed, successive sleeps are 32, 64, 128, 256 and then stay
	 * at 256 ms, and any work resets the delay to 32.
	 */
	public void run()
	{
		int delay = MIN_DELAY;
		boolean processed = true;

		while(_shutdown == false)
		{
			if(processRemovals() == true)
			{
				// Don't wait
				processed = true;
			}

			// Sleep if we didn't process anything this iteration.
			if(processed == true)
			{
				delay = MIN_DELAY;
			}
			else
			{
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
				}

				// Double the delay time
				if(delay < MAX_DELAY)
				{
					delay = (delay * 2);
				}
				else
				{
					delay = MAX_DELAY;
				}
			}

			try
			{
				// Waits at most one second; wakeup calls cut it short.
				_selector.select(1000);
			}
			catch (Exception x)
			{
				// Some sort of really bad thing happened. This connector
				// and presumably most things using it will fail.
				_shutdown = true;
				x.printStackTrace();
				break; // Fall through to cleanup.
			}

			// Assume we did nothing for now.
			processed = false;

			if(processSelected() == true)
			{
				processed = true;
			}

			if(processInterestOps() == true)
			{
				processed = true;
			}

			if(processPending() == true)
			{
				processed = true;
			}
		}

		// Uses the same class lock as getDefault, so a later call sees the cleared reference and
		// creates a new connector.
		synchronized(Connector.class)
		{
			_defaultConnectorRef.clear();
		}

		SelectionKey sk;
		Transport t;

		// Cleanup: every key still registered has its Transport unregistered and aborted before
		// the selector closes.
		Iterator<SelectionKey> it = _selector.keys().iterator();
		
		while (it.hasNext())
		{
			sk = it.next();
			t = (Transport) sk.attachment();
			t.unregister(_selector);
			t.abort();
		}

		try
		{
			_selector.close();
		}
		catch (IOException iox)
		{
			iox.printStackTrace();
		}

		return;
	}
}
