package com.lanvadex.fcs.util;

import java.util.HashSet;
import java.util.Set;

class TimeSlot {

    /**
     * Width of one slot in milliseconds.
     */
    static int MILIS_IN_RES_UNIT = 1000; // 1 sec.
    long _time;
    /*
     * set of AlarmEvent at this resolution unit.
     */
    Set _alarmEvents;
    
    public TimeSlot(long time)
    {
        _time = time;
        _alarmEvents = new HashSet();
    }
    
    /**
     * Changes to the event set lock on the set itself.
     */
    public void addEvent(AlarmEvent evt)
    {
        synchronized(_alarmEvents)
        {
            _alarmEvents.add(evt);
        }
    }
    
    public boolean removeEvent(AlarmEvent evt)
    {
        synchronized(_alarmEvents)
        {
            return _alarmEvents.remove(evt);
        }
    }
    
    /**
     * Resets the time to 0 and empties the slot so it can be reused.
     */
    public void cleanUp()
    {
        _time = 0; // reset the slot time and clear its events
        _alarmEvents.clear();
    }

    public long getTime()
    {
        return _time;
    }
}
