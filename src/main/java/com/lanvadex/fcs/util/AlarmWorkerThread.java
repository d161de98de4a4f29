/*
 * Worker thread, started by its own constructor, that takes fired AlarmEvents off the scheduler's
 * shared _launchPad list and calls each event's Alarmable. If the callback returns a positive
 * time, the worker asks the scheduler to reset the alarm. When the list is empty it waits on the
 * scheduler's _workerThreadSynch monitor, so the scheduler must notify that monitor after adding
 * events. kill() only sets a flag that is checked at the top of the loop, so a waiting worker sees
 * it after its next wake-up.
 */
package com.lanvadex.fcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AlarmWorkerThread implements Runnable
{
	private static Logger _log = null;
	
	private Thread _thread;
	private int _threadNum;
	private LowResAlarm _alarmScheduler;
	private volatile boolean killFlag;	
	
	AlarmWorkerThread(LowResAlarm alarmScheduler,int threadNum)
	{
		_thread = new Thread(this,"AlarmWorker-" + threadNum);
		_threadNum = threadNum;
		_alarmScheduler = alarmScheduler;
		killFlag = false;
		
		// The static logger is created by the first instance and shared by all workers.
		if(_log == null)
		{
			_log = LoggerFactory.getLogger(AlarmWorkerThread.class);
		}		
		
		// Started last because run() reads the fields assigned above.
		_thread.start();
		
		return;
	}
	
	void kill()
	{
		killFlag = true;
		
		return;
	}
	
	public void run()
	{
		if(_log.isDebugEnabled()) _log.debug("Alarm worker thread " + _threadNum + " started.");					
		
		while(killFlag == false)
		{
			AlarmEvent evt = _getEvent();
			if(evt == null)
			{
				synchronized(_alarmScheduler._workerThreadSynch)
				{
					try
					{
						_alarmScheduler._workerThreadSynch.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				continue;
			}
			
			if(_log.isDebugEnabled()) _log.debug("Alarm worker thread " + _threadNum + " handling alarm event " + evt.toString());			
			
			long nextTime = -1;
			
			try
			{
                // Passes the owning TimeSlot's time, not the event's own _time.
                nextTime = evt._alarmable.alarm(evt,evt._container._time,evt._passthru);
			}
			catch (ThreadDeath td)
			{
				_log.warn("AlarmWorkerThread caught ThreadDeath",td);
				// ThreadDeath is rethrown so the thread really stops; other exceptions are only
				// logged, leaving nextTime at -1.
				throw(td);
			}
			catch (Exception e)
			{
				_log.warn("AlarmWorkerThread: Alarmable has not caught this exception",e);				
			}
            
            // Zero or negative, including after a failed callback, means the alarm is not
            // rescheduled.
            if (nextTime > 0)
            {
                _alarmScheduler.resetFiredAlarm(evt, nextTime);
            }
		}
		
		if(_log.isDebugEnabled()) _log.debug("Alarm worker thread " + _threadNum + " exiting.");		
		
		_thread = null;
		_alarmScheduler = null;
		
		return;
	}	
	
	private AlarmEvent _getEvent()
	{
		AlarmEvent event;
		
		synchronized(_alarmScheduler._launchPad)
		{
			if(!_alarmScheduler._launchPad.isEmpty())
			{
				// Taking index 0 serves events in the order they were queued.
				event = (AlarmEvent) _alarmScheduler._launchPad.remove(0);
			}
			else
			{
				event = null;
			}
		}
		
		return(event);
	}
}
