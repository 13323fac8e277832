/*
 * Starts the price subscriber job once for the whole class and captures every message from its
 * logger into a shared list, which the tests then poll. Rate lines from the two output sides are
 * parsed with RATE_LINE and paired on pair, amount, currency and id, and firstAgreement finds the
 * point by which every requested quote has equal rates on both sides. The second test swaps the
 * registry's spread repository for one that always answers WIDE, waits for an id to be reported
 * twice, restores the original, and then checks that every ERROR line comes before the sides agree
 * again. Each wait is a poll bounded at ten seconds, so a slow job fails an assertion instead of
 * hanging.
 */
package com.db.abfx.cash.functional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.abfx.cash.common.service.spread.SpotTraderSpreadRepository;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;

/**
 * Runs ReflexPriceSubscriber through its main on the fast mock market: both sides' rate lines
 * paired by id, the inputs logged for the majors of a subscribed cross and reciprocal, and a
 * mismatch while the price engine prices a client on another ladder than the API.
 */
public class ReflexPriceSubscriberTest extends TestCase
{
    /**
     * Groups: 1 side tag (ABFX OUT is padded with two spaces to the width of REFLEX OUT), 2 pair,
     * 3 bid, 4 ask, 5 amount, 6 currency, 7 the rest of the line, used as the id that pairs the
     * two sides.
     */
    private static final Pattern RATE_LINE = Pattern.compile(
        "\\[(REFLEX OUT|  ABFX OUT)\\] - (\\w+) bid=([\\d.]+) \\| ask=([\\d.]+) \\| \\w+/\\w+ \\| (\\d+) \\| (\\w+) \\| (.*)");

    /**
     * The greedy \S+ backs off to the last period before a space, so "Reflex Id:
     * BaseSpotRateIds:EURUSD:EURUSD. Amount" captures "BaseSpotRateIds:EURUSD:EURUSD".
     */
    private static final Pattern ERROR_ID = Pattern.compile("^ERROR CcyPair = \\w+; Reflex Id: (\\S+)\\. ");

    /**
     * Static because JUnit 3 makes a new test instance per method while the job runs once; every
     * access locks on the list because the appender is called on the job's threads.
     */
    private static final List logged = new ArrayList();
    private static boolean started;

    /** Runs the job once for the class, its log lines collected from then on. */
    protected void setUp()
    {
        if (started)
        {
            return;
        }
        started = true;
        Logger logger = Logger.getLogger(ReflexPriceSubscriber.class);
        logger.addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                synchronized (logged)
                {
                    // The level is kept as a prefix so assertions can match text such as "ERROR"
                    // or "DEBUG [ REFLEX IN]".
                    logged.add(event.getLevel() + " " + event.getRenderedMessage());
                }
            }

            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        });
        // With additivity off, the job's events go only to this appender and not to the appenders
        // of parent loggers.
        logger.setAdditivity(false);
        // The tests poll the log after this call returns, so the job's output has to keep arriving
        // afterwards.
        ReflexPriceSubscriber.main(new String[] {"reflexpricesubscriber-test.xml",
                                                 "src/test/resources/reflexpricesubscriber-test.cfg"});
    }

    public void testBothSidesArePairedByIdAgreeAndTheInputsOfTheMajorsOfASubscribedCrossAndReciprocalAreLogged() throws Exception
    {
        // Each entry has the "PAIR amount CCY" form that firstAgreement builds from groups 2, 5
        // and 6.
        String[] quotes = {"EURUSD 10000000 EUR", "EURUSD 5000000 USD", "EURJPY 3000000 EUR", "JPYUSD 2000000 USD"};
        // Waits until all four quotes agree and a shaded USDJPY input has been logged.
        for (long end = System.currentTimeMillis() + 10000; (firstAgreement(quotes, 0) < 0
            || count(lines(0), "DEBUG [ REFLEX IN] - [shade] USDJPY ") == 0) && System.currentTimeMillis() < end;)
        {
            Thread.sleep(100);
        }
        List lines = lines(0);
        int agreed = firstAgreement(quotes, 0);
        assertTrue(lines.toString(), agreed >= 0);
        // Only lines before the agreement point must be free of errors.
        assertEquals(0, count(lines.subList(0, agreed), "ERROR"));
        assertEquals(1, count(lines, "WARN Map size after cleanup: "));
        // USDJPY is not subscribed: EURJPY and JPYUSD are calculated from it; GBPUSD feeds none of them
        assertTrue(count(lines, "DEBUG [ REFLEX IN] - [shade] USDJPY ") > 0);
        assertTrue(count(lines, "DEBUG [ REFLEX IN] - USDJPY ") > 0);
        assertEquals(0, count(lines, "DEBUG [ REFLEX IN] - GBPUSD ") + count(lines, "DEBUG [ REFLEX IN] - [shade] GBPUSD "));
    }

    public void testMismatchIsReportedOnceAndNotAgainOnceTheSidesAgree() throws Exception
    {
        String[] quote = {"EURUSD 10000000 EUR"};
        // The job must already be pricing in agreement before the repository is swapped.
        for (long end = System.currentTimeMillis() + 10000; firstAgreement(quote, 0) < 0
            && System.currentTimeMillis() < end;)
        {
            Thread.sleep(50);
        }
        Registry registry = Registry.getInstance();
        // Kept so the finally block can put it back.
        Object own = registry.lookup("SpotTraderSpreadRepository");
        // the price engine side now prices the client on the WIDE ladder, the API on its STANDARD one
        registry.register("SpotTraderSpreadRepository", new SpotTraderSpreadRepository()
        {
            public SpotTraderSpread findSpotTraderSpreadByClientPk(ClientPK clientPK)
            {
                return new SpotTraderSpread("WIDE");
            }
        });
        int restored;
        try
        {
            // until one pair entry (one id) has been compared and found mismatched twice
            for (long end = System.currentTimeMillis() + 10000; !errorRepeated() && System.currentTimeMillis() < end;)
            {
                Thread.sleep(20);
            }
        }
        finally
        {
            // Restored even when the wait throws; restored holds the log size at that moment, so
            // the later agreement is searched for only among lines logged after it.
            registry.register("SpotTraderSpreadRepository", own);
            restored = lines(0).size();
        }
        int agreed = -1;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
        {
            Thread.sleep(100);
            // firstAgreement returns an index into the full log, so agreed can be compared with i
            // below.
            agreed = firstAgreement(quote, restored);
            // Also waits for ten ABFX OUT EURUSD lines after the agreement, which gives a late
            // mismatch time to be logged before the checks.
            if (agreed >= 0 && count(lines(agreed), "[  ABFX OUT] - EURUSD") >= 10)
            {
                break;
            }
        }
        List lines = lines(0);
        assertTrue(lines.toString(), errorRepeated());
        // Every ERROR line must name the EURUSD id, report one pair and one 10000000 EUR mismatch,
        // and come before the agreement found after the restore.
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            if (line.startsWith("ERROR"))
            {
                assertTrue(line, line.startsWith("ERROR CcyPair = EURUSD; Reflex Id: BaseSpotRateIds:EURUSD:EURUSD."));
                assertEquals(line, 1, count(line, "CcyPair = "));
                assertEquals(line, 1, count(line, "Amount = 10000000; Ccy = EUR: Mismatch of ABFX bid "));
                assertTrue(line, agreed >= 0 && i < agreed);
            }
        }
    }

    /**
     * The index of the first REFLEX OUT line from index from on whose id, amount and currency has an
     * ABFX OUT line with the same rates, for every quote ("PAIR amount CCY"); -1 before all agree.
     */
    private int firstAgreement(String[] quotes, int from)
    {
        // Maps "pair amount ccy id" to "bid/ask" for every ABFX OUT line; a later line with the
        // same key overwrites an earlier one.
        List lines = lines(0);
        Map abfx = new HashMap();
        for (int i = 0; i < lines.size(); i++)
        {
            Matcher m = RATE_LINE.matcher((String) lines.get(i));
            if (m.find() && m.group(1).equals("  ABFX OUT"))
            {
                abfx.put(m.group(2) + " " + m.group(5) + " " + m.group(6) + " " + m.group(7), m.group(3) + "/" + m.group(4));
            }
        }
        // The result is the largest of the per-quote indexes: if one quote first agrees at 12 and
        // another at 30, it is 30.
        int last = -1;
        for (int q = 0; q < quotes.length; q++)
        {
            int found = -1;
            // Takes the first REFLEX OUT line from index from whose rates equal the ABFX rates
            // stored for the same key and id.
            for (int i = from; i < lines.size() && found < 0; i++)
            {
                Matcher m = RATE_LINE.matcher((String) lines.get(i));
                if (m.find() && m.group(1).equals("REFLEX OUT")
                    && (m.group(2) + " " + m.group(5) + " " + m.group(6)).equals(quotes[q])
                    && (m.group(3) + "/" + m.group(4)).equals(abfx.get(quotes[q] + " " + m.group(7))))
                {
                    found = i;
                }
            }
            if (found < 0)
            {
                // A single quote without a match makes the whole result -1.
                return -1;
            }
            last = Math.max(last, found);
        }
        return last;
    }

    /** True when two ERROR lines report the same id. */
    private boolean errorRepeated()
    {
        List ids = new ArrayList();
        List lines = lines(0);
        for (int i = 0; i < lines.size(); i++)
        {
            Matcher m = ERROR_ID.matcher((String) lines.get(i));
            if (m.find())
            {
                // Returns true on the second sighting of an id; ids are compared across all ERROR
                // lines logged so far.
                if (ids.contains(m.group(1)))
                {
                    return true;
                }
                ids.add(m.group(1));
            }
        }
        return false;
    }

    private List lines(int from)
    {
        synchronized (logged)
        {
            // Copies under the lock, so callers can iterate while the appender keeps adding lines.
            return new ArrayList(logged.subList(from, logged.size()));
        }
    }

    private static int count(List lines, String part)
    {
        int n = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            // Counts lines, not occurrences: a line that holds part twice adds one.
            n += ((String) lines.get(i)).indexOf(part) >= 0 ? 1 : 0;
        }
        return n;
    }

    private static int count(String text, String part)
    {
        int n = 0;
        // Restarting at i + 1 counts overlapping hits, so "aa" occurs twice in "aaa".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
        {
            n++;
        }
        return n;
    }
}
