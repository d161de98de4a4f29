package com.lanvadex.fcs.util;

/**
 * Called when an alarm fires with the time of its slot and the passthru given at creation.
 * A positive return re-arms the alarm that many milliseconds later.
 */
public interface Alarmable
{
	long alarm(Alarm alarm, long time, Object passthru);
}
