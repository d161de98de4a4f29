package com.lanvadex.fcs.util;

/**
 * Handle of a scheduled alarm, as returned by AlarmInterface.createAlarm.
 */
public interface Alarm
{
}
