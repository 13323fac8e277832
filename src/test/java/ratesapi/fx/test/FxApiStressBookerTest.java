package ratesapi.fx.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Runs FxApiStressBooker as its README line does: one instance, loaded from target/ratesapitest.jar
 * (built before the tests), replays the shipped trades database (stubs/resources/db/trades.sql)
 * with the shipped settings. Its log goes to System.out, where the BOOKED lines tell which trades
 * the instance's own simulated server dealt.
 */
public class FxApiStressBookerTest extends TestCase
{
    public void testMainBooksEveryTradeOfTheDatabaseAgain() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setProperty("log4j.ignoreTCL", "true");
        // Both properties are removed in finally so they do not leak into other tests.
        System.setProperty("stress.lib", "target");
        String log;
        try
        {
            FxApiStressBooker.main(new String[] {"fx-api-stress-booker.xml", "1", "1", "1", "TEST.STRESS"});
            // main returns before the run ends. The RESULTS line marks the end and is awaited for
            // up to 30 s.
            long end = System.currentTimeMillis() + 30000;
            while (buffer.toString().indexOf("RESULTS") < 0 && System.currentTimeMillis() < end)
            {
                Thread.sleep(200);
            }
            log = buffer.toString();
        }
        finally
        {
            System.setOut(out);
            System.getProperties().remove("log4j.ignoreTCL");
            System.getProperties().remove("stress.lib");
        }
        // Echoes the captured log so a failure can be read in the test output.
        out.print(log);

        // 1000 is dated before the configured fromTime; the others are dealt again at SPOT, 1M or 1M/2M
        String[] trades = {"1001 SPOT EURUSD", "1002 SPOT GBPUSD", "1003 OUTRIGHT EURUSD", "1004 OUTRIGHT USDJPY",
                           "1005 SWAP EURUSD", "1006 SWAP GBPUSD", "1007 SPOT USDJPY", "1008 SPOT EURUSD",
                           "1009 OUTRIGHT EURUSD", "1010 SWAP EURUSD"};
        for (int i = 0; i < trades.length; i++)
        {
            // The trailing newline stops a longer line that merely starts with the same text from
            // matching.
            assertTrue(trades[i] + " not booked", log.indexOf("BOOKED TRADE: " + trades[i] + "\n") >= 0);
        }
        assertTrue(log.indexOf("LOADING TRADE: 10 ") < 0);
        assertTrue(log.indexOf("FAILED") < 0);
        assertTrue(log.indexOf("TOTALS: booked: 10 failed: 0") >= 0);
        // The instance name is the last argument followed by the instance number 1.
        assertTrue(log.indexOf("TEST.STRESS1 ********** RESULTS: total trades=10, booked trades=10 ") >= 0);
    }
}
