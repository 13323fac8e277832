/*
 * Stand-in for the platform's profiler: a process-wide table of the timings that the code (here
 * the FX API stand-in's quote pricing) records by name, printed by format() and cleared by reset().
 */
package com.db.tradingplus.server.services.profiler;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Profiler
{
    private static final Profiler INSTANCE = new Profiler();

    /** name to {calls, total ns, min ns, max ns} */
    private final Map timings = new TreeMap();

    public static Profiler getInstance()
    {
        return INSTANCE;
    }

    /** Records one call of name that began at startedNanos (System.nanoTime()) and ends now. */
    public void record(String name, long startedNanos)
    {
        long took = System.nanoTime() - startedNanos;
        synchronized (timings)
        {
            long[] timing = (long[]) timings.get(name);
            if (timing == null)
            {
                timings.put(name, new long[] {1, took, took, took});
                return;
            }
            timing[0]++;
            timing[1] += took;
            timing[2] = Math.min(timing[2], took);
            timing[3] = Math.max(timing[3], took);
        }
    }

    public void reset()
    {
        synchronized (timings)
        {
            timings.clear();
        }
    }

    /** One line per name: calls, total ms, and average, min and max in microseconds. */
    public String format()
    {
        StringBuffer text = new StringBuffer("Profiler:");
        synchronized (timings)
        {
            for (Iterator entries = timings.entrySet().iterator(); entries.hasNext();)
            {
                Map.Entry entry = (Map.Entry) entries.next();
                long[] timing = (long[]) entry.getValue();
                text.append("\n  ").append(entry.getKey()).append(": calls=").append(timing[0])
                    .append(" total=").append(timing[1] / 1000000).append("ms avg=")
                    .append(timing[1] / timing[0] / 1000).append("us min=").append(timing[2] / 1000)
                    .append("us max=").append(timing[3] / 1000).append("us");
            }
        }
        return text.toString();
    }
}
