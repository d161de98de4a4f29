/*
 * Scheduling contract: create alarms from a millisecond value or a Calendar, renew or remove one
 * alarm, remove all alarms of an Alarmable, and compute a wait time.
 */
package com.lanvadex.fcs.util;

import java.util.Calendar;

public interface AlarmInterface
{	
	public Alarm createAlarm(Alarmable a,long millis,Object passthru);
    
	public Alarm createAlarm(Alarmable a,Calendar when,Object passthru);
	
    public void removeAlarm(Alarm alarm);
    
    public void renewAlarm(Alarm alarm,long millis);	
    
    public void renewAlarm(Alarm alarm,Calendar date);
    
    public void removeAllAlarms(Alarmable a);    
    
    public long getWaitTime(Calendar cal);
}
