/*
 * Calls TestRatesDelay.main directly. With two arguments it must print only the usage line to
 * System.err. With all five it must write lines to log.txt in the working directory, each matching
 * a timestamp, a sell/buy rate pair and a bracketed bid/ask pair with an EURUSD id. tearDown
 * disconnects the shared FxApi and deletes log.txt, so no test sees an old log.
 */
package ratesapi.fx.test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import junit.framework.TestCase;
import ratesapi.fx.FxApi;

/**
 * Runs TestRatesDelay through its main: the usage branch, and a short run whose log.txt lines
 * show the EURUSD spot rates beside the base rate they were priced from.
 */
public class TestRatesDelayTest extends TestCase
{
    private final File log = new File("log.txt");

    protected void tearDown()
    {
        FxApi.getInstance().disconnect();
        log.delete();
    }

    public void testUsage() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so a throw from main cannot
        // leave it captured. The exact assertEquals means the usage text carries no line
        // separator.
        System.setErr(new PrintStream(buffer, true));
        try
        {
            TestRatesDelay.main(new String[] {"USER1", "nsp://realm"});
        }
        finally
        {
            System.setErr(err);
        }
        assertEquals("Usage: TestRatesDelay userId realm keystoreAlias keystorePassword keystoreUrl", buffer.toString());
    }

    public void testRunLogsSpotRatesBesideTheBaseRate() throws Exception
    {
        // Removes any leftover log, so readLines sees only this run's lines.
        log.delete();
        TestRatesDelay.main(new String[] {"USER1", "nsp://realm", "alias", "secret", "keystore.jks"});
        List lines = new ArrayList();
        // Polls every 100 ms, for at most 10 s, until at least four lines exist.
        for (long end = System.currentTimeMillis() + 10000; lines.size() < 4 && System.currentTimeMillis() < end;)
        {
            Thread.sleep(100);
            lines = readLines();
        }
        // Disconnects before checking the lines; tearDown disconnects again.
        FxApi.getInstance().disconnect();
        assertTrue("lines: " + lines, lines.size() >= 4);
        // date: sell/buy (bid/ask uniqueId)
        Pattern line = Pattern.compile("\\d{4}-\\d\\d-\\d\\d [\\d:,]+: [\\d.]+/[\\d.]+ \\([\\d.]+/[\\d.]+ EURUSD\\.\\d+\\)");
        for (int i = 0; i < lines.size(); i++)
        {
            assertTrue((String) lines.get(i), line.matcher((String) lines.get(i)).matches());
        }
    }

    /**
     * Returns an empty list while log.txt has not been created yet.
     */
    private List readLines() throws Exception
    {
        List lines = new ArrayList();
        if (log.exists())
        {
            BufferedReader in = new BufferedReader(new FileReader(log));
            for (String s = in.readLine(); s != null; s = in.readLine())
            {
                lines.add(s);
            }
            in.close();
        }
        return lines;
    }
}
