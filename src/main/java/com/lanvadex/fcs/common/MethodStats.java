/*
 * Collects per-method call timings in a static table keyed by method name and logs every entry
 * when more than 30 seconds have passed since the last dump, checked each time a timing is
 * recorded. All methods synchronize on the class, so recording, dumping and reading never overlap.
 */
package com.lanvadex.fcs.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodStats
{
    /**
     * Milliseconds that must pass between automatic dumps.
     */
    private final static long DUMP_SPAN = 30000;
    private static HashMap<String,MethodStatRecord> methodTable = new HashMap<String,MethodStatRecord>();
    private static Logger _log = null;
    /**
     * Starting at zero makes the first recorded timing trigger a dump.
     */
    private static long lastDump = 0;
    
    /**
     * Creates the record on first use of a name; exceptions are printed instead of being thrown
     * back into the caller's dispatch.
     */
    public synchronized static void recordMethodMetric(String methodName, long executionTime)
    {
        try {
            MethodStatRecord msr = methodTable.get(methodName);
            if (msr == null) {
                msr = new MethodStatRecord();
                methodTable.put(methodName, msr);
            }
            msr.recordMetric(executionTime);
            if ((System.currentTimeMillis() - lastDump) > DUMP_SPAN)
            {
                dumpMethodStats(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public synchronized static void dumpMethodStats(long minAvg)
    {
        if (_log == null)
        {
            // Logs under the RtmpTransport logger name.
            _log = LoggerFactory.getLogger(RtmpTransport.class);
        }
        
        Iterator<String> it = methodTable.keySet().iterator();
        while (it.hasNext())
        {
            String methodName = it.next();
            MethodStatRecord msr = methodTable.get(methodName);

            // A minAvg of 0 selects every record; any other value keeps only records whose average
            // is at least minAvg.
            if ((minAvg == 0) || msr.avg >= minAvg)
            {
                _log.info("Method: " + methodName + " count: " + msr.count
                        + " min: " + msr.min + " max: " + msr.max + " avg: "
                        + msr.avg);
            }
        }

        lastDump = System.currentTimeMillis();
    }
    
    /**
     * Returns the live record objects in the HashMap's unspecified order, so later recordings
     * change them.
     */
    public synchronized static ArrayList<MethodStatRecord> getMethodStats(long minAvg)
    {
        ArrayList<MethodStatRecord> list = new ArrayList<MethodStatRecord>();
        Iterator<String> it = methodTable.keySet().iterator();
        while (it.hasNext())
        {
            String methodName = it.next();
            MethodStatRecord msr = methodTable.get(methodName);

            if ((minAvg == 0) || msr.avg >= minAvg)
            {
                list.add(msr);
            }
        }
        return list;
    }
    
    public synchronized static MethodStatRecord getMethodStat(String methodName)
    {
       // Null when the name has never been recorded.
       return methodTable.get(methodName);
        
    }
}
