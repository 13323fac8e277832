/*
 * Stand-in for the FX API's activity timer: times activities that start and end on one thread and
 * reports their count, min, mean and max, a histogram, and the mean of the fastest share of them,
 * all in a unit of a given number of nanoseconds (1000 gives microseconds).
 */
package ratesapi.fx.common;

import java.text.DecimalFormat;
import java.util.Arrays;

import com.db.tradingplus.common.logging.Log;

public class Statistics
{
    private static final long[] BOUNDS = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 100000};

    private final long unitNanos;
    private final ThreadLocal threadStart = new ThreadLocal();
    private final DecimalFormat format = new DecimalFormat("0.##");
    private long[] times = new long[1024];
    private int count;
    private long total;
    private long min = Long.MAX_VALUE;
    private long max;

    /**
     * @param unitNanos nanoseconds in the unit of every time reported. Activities are timed per
     *                  thread and every time is kept, which is how the benchmark sets the three
     *                  flags; the log is not used.
     */
    public Statistics(Log log, int unitNanos, boolean perThread, boolean keepTimes, boolean logEach)
    {
        this.unitNanos = unitNanos;
    }

    public void activityStart()
    {
        threadStart.set(new Long(System.nanoTime()));
    }

    /** Records the time since this thread's activityStart; nothing if there was none. */
    public void activityEnd()
    {
        long end = System.nanoTime();
        Long started = (Long) threadStart.get();
        if (started != null)
        {
            threadStart.set(null);
            record(end - started.longValue());
        }
    }

    private synchronized void record(long nanos)
    {
        if (count == times.length)
        {
            long[] grown = new long[count * 2];
            System.arraycopy(times, 0, grown, 0, count);
            times = grown;
        }
        times[count++] = nanos;
        total += nanos;
        min = Math.min(min, nanos);
        max = Math.max(max, nanos);
    }

    public synchronized String getStatistics()
    {
        if (count == 0)
        {
            return "0 activities";
        }
        return count + " activities, min " + inUnits(min) + ", mean " + format.format(total / (double) count / unitNanos)
            + ", max " + inUnits(max) + " " + unitName();
    }

    /** Activities counted under each upper bound, in units; empty ranges are left out. */
    public synchronized String getHistogramData()
    {
        int[] counts = new int[BOUNDS.length + 1];
        for (int i = 0; i < count; i++)
        {
            int b = 0;
            while (b < BOUNDS.length && times[i] >= BOUNDS[b] * unitNanos)
            {
                b++;
            }
            counts[b]++;
        }
        StringBuffer text = new StringBuffer();
        for (int b = 0; b < counts.length; b++)
        {
            if (counts[b] > 0)
            {
                text.append(text.length() == 0 ? "" : ", ")
                    .append(b < BOUNDS.length ? "<" + BOUNDS[b] : ">=" + BOUNDS[BOUNDS.length - 1]).append(':')
                    .append(counts[b]);
            }
        }
        return text.append(" (").append(unitName()).append(')').toString();
    }

    /** The mean, in units, of the fastest percent of the activities. */
    public synchronized double getMean(double percent)
    {
        if (count == 0)
        {
            return 0;
        }
        long[] sorted = new long[count];
        System.arraycopy(times, 0, sorted, 0, count);
        Arrays.sort(sorted);
        int n = Math.max(1, Math.min(count, (int) Math.ceil(count * percent / 100)));
        long sum = 0;
        for (int i = 0; i < n; i++)
        {
            sum += sorted[i];
        }
        return sum / (double) n / unitNanos;
    }

    private String inUnits(long nanos)
    {
        return format.format(nanos / (double) unitNanos);
    }

    private String unitName()
    {
        return unitNanos == 1 ? "ns" : unitNanos == 1000 ? "us" : unitNanos == 1000000 ? "ms" : "x" + unitNanos + "ns";
    }
}
