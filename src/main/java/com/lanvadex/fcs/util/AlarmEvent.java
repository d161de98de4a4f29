/*
 * Holds one scheduled alarm: the Alarmable to call, an opaque passthru object handed back to it,
 * its owning TimeSlot, and the time it should fire.
 */
package com.lanvadex.fcs.util;

class AlarmEvent implements Alarm
{
	public boolean _reset;
	public Alarmable _alarmable = null;
	public Object _passthru = null;
	public TimeSlot _container = null;
	public long _time = 0;	// Time at which this event should fire.
	
	public AlarmEvent()
	{
	}
	
	public AlarmEvent(long alarmTime,TimeSlot container,Alarmable alarmable,Object passthru)
	{
		_alarmable = alarmable;
		_passthru = passthru;
		_container = container;
		_time = alarmTime;
	}
	
	public long getAlarmTime()
	{
		return _time;
	}
}
