/*
 * Runs the private run() of RungsManualTest by reflection on a daemon thread, with stdout, stderr
 * and the class's logger captured, until ten ACCEPTED lines are printed or fifteen seconds pass.
 * The finally block disconnects the FxApi singleton, puts both streams back and removes the
 * appender, so later tests see the normal output. The checks then read the ladder lines, exactly
 * ten accepted 1000 EUR trades, the EURSEK rung error on stderr, and an empty log.
 */
package ratesapi.fx.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import ratesapi.fx.FxApi;

/**
 * A short run of RungsManualTest: its listener gets the quotes of its eight subscriptions, prints
 * the rung ladders, checks a random amount against them, and its first trade burst (brought
 * forward from 30 s) is accepted.
 */
public class RungsManualRunTest extends TestCase
{
    public void testLaddersInterpolationAndTrades() throws Exception
    {
        // Any message from the job's logger counts as a mismatch; the last assertion requires
        // none.
        final List logged = new ArrayList();
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                logged.add(event.getRenderedMessage());
            }

            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        };
        Logger.getLogger(RungsManualTest.class).addAppender(appender);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Autoflush lets the polling loop see printed lines as soon as they are written.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(errors, true));
        try
        {
            final RungsManualTest job = new RungsManualTest();
            Field last = RungsManualTest.class.getDeclaredField("lastTradeTimestamp");
            last.setAccessible(true);
            // Set before the thread starts, so run() never sees the value from the constructor.
            last.setLong(job, 0);
            final Method run = RungsManualTest.class.getDeclaredMethod("run", new Class[0]);
            run.setAccessible(true);
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        run.invoke(job, new Object[0]);
                    }
                    catch (Exception e)
                    {
                        // A failure of run() goes to the captured stderr and so shows up in the
                        // assertion messages.
                        e.printStackTrace();
                    }
                }
            });
            // As a daemon, a run() that never returns does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            for (long end = System.currentTimeMillis() + 15000; count(printed.toString(), "ACCEPTED") < 10
                && System.currentTimeMillis() < end;)
            {
                Thread.sleep(100);
            }
            // Gives output that follows the tenth ACCEPTED line time to arrive.
            Thread.sleep(500);
        }
        finally
        {
            FxApi.getInstance().disconnect();
            System.setOut(out);
            System.setErr(err);
            Logger.getLogger(RungsManualTest.class).removeAppender(appender);
        }
        String text = printed.toString();
        // The ladders of EURUSD, USDJPY and EURJPY must have been printed.
        assertTrue(text, text.indexOf("EURUSD 1.0E-5: ") >= 0);
        assertTrue(text, text.indexOf("USDJPY 0.001: ") >= 0 && text.indexOf("EURJPY 0.001: ") >= 0);
        assertEquals(text, 10, count(text, " 1000.0 EUR -- ACCEPTED "));
        assertTrue(errors.toString(), errors.toString().indexOf("No price rungs for EURSEK") >= 0);
        // The " -- " text of the trade lines must appear only on stdout, never on stderr.
        assertEquals(errors.toString(), 0, count(errors.toString(), " -- "));
        assertEquals("no mismatch: " + logged, 0, logged.size());
    }

    private static int count(String text, String part)
    {
        int n = 0;
        // Restarting at i + 1 counts overlapping occurrences.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
        {
            n++;
        }
        return n;
    }
}
