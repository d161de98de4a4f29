package com.lanvadex.fcs.util;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer that groups alarms into slots of MILIS_IN_RES_UNIT milliseconds. One manager thread sleeps
 * until the earliest slot is due, then hands that slot's events to the worker threads through
 * _launchPad.
 */
public class LowResAlarm implements Runnable, AlarmInterface {

    /**
     * Resolution in milliseconds. Fire times are floored to a multiple of this value, so alarms
     * due within the same unit share one TimeSlot.
     */
    static int MILIS_IN_RES_UNIT = 1000;

    boolean _killFlag;

    Object _workerThreadSynch;

    Object _idleSynch;

    SortedMap<Long, TimeSlot> _timeSlotsMap;

    List<Set<Object>> _launchPad;

    long _nextWakeUpTime;

    private Thread _mgrThread;

    AlarmWorkerThread[] _workerThreads;

    private static Logger _log;

    public LowResAlarm(int numWorkerThreads) {

        if (_log == null) {
            _log = LoggerFactory.getLogger(LowResAlarm.class);
        }

        _killFlag = false;
        _workerThreadSynch = new Object();
        _idleSynch = new Object();
        _timeSlotsMap = new TreeMap<Long, TimeSlot>();
        _launchPad = new LinkedList<Set<Object>>();
        // Long.MAX_VALUE means no slot is pending, so the first alarm created always notifies the
        // manager.
        _nextWakeUpTime = Long.MAX_VALUE;
        _mgrThread = new Thread(this, "AlarmMgr");
        _mgrThread.setPriority(Thread.MAX_PRIORITY);
        _mgrThread.start();
        _workerThreads = new AlarmWorkerThread[numWorkerThreads];
        for (int i = 0; i < numWorkerThreads; i++) {
            _workerThreads[i] = new AlarmWorkerThread(this, i);
        }
    }

    /**
     * Milliseconds from now until cal, clamped to 0 when cal is already past.
     */
    public long getWaitTime(Calendar cal) {
        long msec = cal.getTimeInMillis() - System.currentTimeMillis();
        if (msec < 0) {
            msec = 0;
        }
        return msec;
    }

    public Alarm createAlarm(Alarmable alarmable, Calendar cal, Object passThru) {
        long msec = getWaitTime(cal);

        if (alarmable == null) {
            throw new IllegalArgumentException("Alarmable is null");
        }

        // With at least one unit of delay, the floored fire time is always later than now. For
        // example, now 12,345,678 plus 1000 gives 12,346,678, which floors to 12,346,000.
        if (msec < MILIS_IN_RES_UNIT) {
            msec = MILIS_IN_RES_UNIT;
        }
        long ft = (System.currentTimeMillis() + msec) / MILIS_IN_RES_UNIT;
        ft *= MILIS_IN_RES_UNIT;

        // The event keeps the requested time floored to the unit, which can be in the past. Only
        // the slot key ft is pushed forward by the minimum delay.
        long rft = cal.getTimeInMillis() / MILIS_IN_RES_UNIT;
        rft *= MILIS_IN_RES_UNIT;

        Long fireTime = new Long(ft);
        TimeSlot fireTimeSlot = _getOrCreateTimeSlot(fireTime);

        AlarmEvent evt = _getNewAlarmEvent(rft, fireTimeSlot, alarmable, passThru);
        fireTimeSlot.addEvent(evt);

        // Wakes the manager only when the new slot is earlier than the time it is sleeping toward.
        // Otherwise it reaches this slot on its own.
        if (_nextWakeUpTime > ft) {
            synchronized (_idleSynch) {
                _idleSynch.notifyAll();
            }
        }
        return evt;
    }

    /*
     * Creates an alarm with the given wait TIME in MILISECONDS.
     */
    public Alarm createAlarm(Alarmable alarmable, long msec, Object passThru) {

        if (alarmable == null) {
            throw new IllegalArgumentException("Alarmable is null");
        }

        long l = msec;
        if (l < MILIS_IN_RES_UNIT) {
            l = MILIS_IN_RES_UNIT;
        }

        long ft = (System.currentTimeMillis() + l) / MILIS_IN_RES_UNIT;
        ft *= MILIS_IN_RES_UNIT;
        Long fireTime = new Long(ft);
        TimeSlot fireTimeSlot = _getOrCreateTimeSlot(fireTime);
        AlarmEvent evt = _getNewAlarmEvent(ft, fireTimeSlot, alarmable, passThru);
        fireTimeSlot.addEvent(evt);

        if (_nextWakeUpTime > ft) {
            synchronized (_idleSynch) {
                _idleSynch.notifyAll();
            }
        }
        return evt;
    }

    // TODO: implement this
    public void removeAllAlarms(Alarmable a) {
    }

    /* remove an Alarm by id */
    public void removeAlarm(Alarm alarm) {
        /*
         * The alarm can be waiting in a timeSlot, already handed off to a
         * worker thread, or currently firing. Only the first case is handled
         * here: the event is removed from the time slot it is in, if any.
         */

        AlarmEvent evt = (AlarmEvent) alarm;

        // A null container means the event is in no slot, and the call does nothing.
        if (evt._container != null) {
            evt._container.removeEvent(evt);
        }
    }

    /*
     * Removes and recreates an existing timeout. Conceptually it has the
     * following semantics:
     * 
     * removeAlarm(id); id = createAlarm(alarmable, cal, passThru);
     */
    public void renewAlarm(Alarm alarm, Calendar cal) {
        renewAlarm(alarm, getWaitTime(cal));
    }

    /*
     * Removes and recreates an existing timeout. Conceptually it has the
     * following semantics:
     * 
     * removeAlarm(id); id = createAlarm(alarmable, msec, passThru);
     */
    public void renewAlarm(Alarm alarm, long msec) {
        if (alarm == null) {
            throw new IllegalArgumentException("Alarm ID is null");
        }

        if (msec < MILIS_IN_RES_UNIT) {
            msec = MILIS_IN_RES_UNIT;
        }

        AlarmEvent evt = (AlarmEvent) alarm;

        // similar to the removeAlarm, the same comments apply here.
        // just ignore this renew call if the alarmEvent is about to be fired or
        // has been fired.

        if (evt._container != null && _getTimeSlot(new Long(evt._container._time)) != null) {
            evt._container.removeEvent(evt);

            long ft = (System.currentTimeMillis() + msec) / MILIS_IN_RES_UNIT;
            ft *= MILIS_IN_RES_UNIT;

            Long fireTime = new Long(ft);
            TimeSlot fireTimeSlot = _getOrCreateTimeSlot(fireTime);
            evt._container = fireTimeSlot;
            evt._time = ft;

            fireTimeSlot.addEvent(evt);

            if (_nextWakeUpTime > ft) {
                synchronized (_idleSynch) {
                    _idleSynch.notifyAll();
                }
            }
        }
    }

    public void kill() {
        // The flag is set before notifying, so the manager sees it when it wakes and leaves its
        // loop.
        _killFlag = true;
        synchronized (_idleSynch) {
            _idleSynch.notifyAll();
        }

        for (int i = 0; i < _workerThreads.length; i++) {
            _workerThreads[i].kill();
        }

        synchronized (_workerThreadSynch) {
            _workerThreadSynch.notifyAll();
        }
    }

    public void run() {
        long sleepTime = 0;

        while (!_killFlag) {
            try {
                // Published so the create and renew methods can decide whether a notify is needed.
                _nextWakeUpTime = _getNextWakeUpTime();

                long now = System.currentTimeMillis();
                sleepTime = _nextWakeUpTime - now;
                // wait returns early on notify. The loop then recomputes the earliest slot instead
                // of firing. A slot created since the wake-up time was read is caught by the check
                // under the lock, before its notify could be missed.
                if (sleepTime > 0) {
                    synchronized (_idleSynch) {
                        if (_nextWakeUpTime == _getNextWakeUpTime())
                            _idleSynch.wait(sleepTime);
                    }
                } else {
                    // this will return the next time slot, if one exists.
                    TimeSlot curTimeSlot = _getNextTimeSlot();
                    if (curTimeSlot != null) {
                        _fireTimeSlotEvents(curTimeSlot);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    // redefine this routine if there is a different type of AlarmEvent
    // required.
    AlarmEvent _getNewAlarmEvent(long alarmTime, TimeSlot fireTimeSlot, Alarmable a, Object passThru) {
        return new AlarmEvent(alarmTime, fireTimeSlot, a, passThru);
    }

    /**
     * All access to _timeSlotsMap is synchronized on this alarm.
     */
    synchronized TimeSlot _getTimeSlot(Long time) {
        return _timeSlotsMap.get(time);
    }

    synchronized TimeSlot _getOrCreateTimeSlot(Long time) {
        TimeSlot timeSlot = _timeSlotsMap.get(time);
        if (timeSlot == null) {
            timeSlot = new TimeSlot(time);
            _timeSlotsMap.put(time, timeSlot);
        }
        return timeSlot;
    }

    /**
     * Removes and returns the earliest slot. firstKey throws NoSuchElementException on an empty
     * map, so call this only when a slot is known to exist.
     */
    synchronized TimeSlot _getNextTimeSlot() {
        Long key = _timeSlotsMap.firstKey();
        return _timeSlotsMap.remove(key);
    }

    // hands the events of the time slot to the worker threads
    void _fireTimeSlotEvents(TimeSlot timeSlot) {
        // Locks _launchPad before the slot's event set.
        synchronized (_launchPad) {
            synchronized (timeSlot._alarmEvents) {
                _launchPad.addAll(timeSlot._alarmEvents);
            }
        }

        synchronized (_workerThreadSynch) {
            _workerThreadSynch.notifyAll();
        }
    }

    /**
     * Long.MAX_VALUE when no slot is pending.
     */
    synchronized long _getNextWakeUpTime() {
        Long key = null;
        try {
            key = _timeSlotsMap.firstKey();
        } catch (NoSuchElementException nsee) {
        }
        return (key == null ? Long.MAX_VALUE : key.longValue());
    }

    /**
     * Re-queues an event whose slot has already been taken by the manager. Unlike renewAlarm, it
     * does not check the old slot, and it points the event at the new one.
     */
    void resetFiredAlarm(Object alarm, long msec) {
        if (alarm == null) {
            throw new IllegalArgumentException("Alarm is null");
        }

        long l = msec;
        if (l < MILIS_IN_RES_UNIT) {
            l = MILIS_IN_RES_UNIT;
        }

        AlarmEvent evt = (AlarmEvent) alarm;

        long ft = (System.currentTimeMillis() + l) / MILIS_IN_RES_UNIT;
        ft *= MILIS_IN_RES_UNIT;

        Long fireTime = new Long(ft);
        TimeSlot fireTimeSlot = _getOrCreateTimeSlot(fireTime);

        evt._time = ft;
        evt._container = fireTimeSlot;
        fireTimeSlot.addEvent(evt);

        if (_nextWakeUpTime > ft) {
            synchronized (_idleSynch) {
                _idleSynch.notifyAll();
            }
        }
    }
}
