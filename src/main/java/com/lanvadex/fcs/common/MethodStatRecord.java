/*
 * Keeps a running count, minimum, maximum and integer mean of execution times, all updated
 * together under the instance lock.
 */
package com.lanvadex.fcs.common;

/**
 * Execution times of one dispatched method, in milliseconds.
 */
public class MethodStatRecord
{
	public long count = 0;
	public long min = 0;
	public long max = 0;
	public long avg = 0;
	private long total = 0;

	public synchronized void recordMetric(long executionTime)
	{
		if (count == 0 || executionTime < min)
			min = executionTime;
		if (executionTime > max)
			max = executionTime;
		count++;
		total += executionTime;
		// Integer division truncates the mean: samples 1 and 2 give a total of 3, a count of 2 and
		// an avg of 1.
		avg = total / count;
	}
}
