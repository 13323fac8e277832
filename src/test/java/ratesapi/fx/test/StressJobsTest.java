/*
 * Launches each stress program in a child JVM that has this test's class path, with stdout and
 * stderr merged into one file under target/stress-jobs. The test polls that file until the
 * expected lines appear, ends the JVM, and parses the counts and statistics the program printed.
 * start must run before awaitLines, stop or ended, because they use the process and out fields it
 * sets. tearDown destroys any process left running.
 */
package ratesapi.fx.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * FxApiStress, FxApiConnectStress and FxApiGetQuoteBenchmark, each run through its main in a JVM
 * of its own (they run until stopped or call System.exit); stopping the JVM runs their shutdown
 * hooks as Ctrl-C would.
 */
public class StressJobsTest extends TestCase
{
    private static final File DIR = new File("target/stress-jobs");

    private Process process;
    private File out;

    private void start(File dir, String[] args) throws IOException
    {
        List command = new ArrayList();
        // Uses the java launcher of the running JVM, so the child runs on the same Java.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (int i = 0; i < args.length; i++)
        {
            command.add(args[i]);
        }
        // to a file: destroy() closes the process's pipes before the shutdown hooks write
        out = new File(DIR, args[0] + ".out");
        // With the error stream merged, log lines written to either stream land in the one file
        // that gets counted.
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Rereads the whole file on each call, so callers see all output so far, with every line
     * ending in \n.
     */
    private String output() throws IOException
    {
        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader(out));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            text.append(line).append('\n');
        }
        in.close();
        return text.toString();
    }

    /**
     * Polls every 100 ms until text occurs count times; once the deadline passes, the assert
     * fails.
     */
    private void awaitLines(String text, int count, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (count(text, output()) < count)
        {
            assertTrue("no " + count + " lines with " + text + " in " + out, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Stops the JVM as Ctrl-C would and waits for it to end. */
    private String stop() throws Exception
    {
        process.destroy();
        return ended(20000);
    }

    /**
     * exitValue throws IllegalThreadStateException while the process still runs, so this loops
     * until the process exits or the deadline passes, then returns the full output.
     */
    private String ended(long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            try
            {
                process.exitValue();
                return output();
            }
            catch (IllegalThreadStateException running)
            {
                assertTrue("still running: " + out, System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    /**
     * Overlapping matches count too, because the search resumes at i + 1; for example, "aa" in
     * "aaa" gives 2.
     */
    private static int count(String text, String output)
    {
        int n = 0;
        for (int i = output.indexOf(text); i >= 0; i = output.indexOf(text, i + 1))
        {
            n++;
        }
        return n;
    }

    /**
     * Asserts that the regex matches somewhere and returns the matcher at its first match, ready
     * for group reads.
     */
    private Matcher find(String regex, String text)
    {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue("no " + regex + " in " + out, matcher.find());
        return matcher;
    }

    private static int group(Matcher matcher, int group)
    {
        return Integer.parseInt(matcher.group(group));
    }

    protected void setUp()
    {
        DIR.mkdirs();
    }

    protected void tearDown()
    {
        if (process != null)
        {
            process.destroy();
        }
    }

    public void testStressRunsItsConfigurationsAndLogsStatisticsOnShutdown() throws Exception
    {
        start(new File("."), new String[] {"ratesapi.fx.test.FxApiStress", "fx-api-stress-configuration.txt",
                                           "fx-api-stress-eurusd.txt"});
        awaitLines("TradeResult[status=1", 1, 20000);
        String text = stop();

        int abfxLogged = count("AbfxTestLoggingAction - EURUSD 1.", text);
        // Quotes logged by either logging action.
        int logged = count("SimpleLoggingAction -  onQuotes: Quotes[", text) + abfxLogged;
        int dealt = count("TradeResult[status=1", text);
        assertTrue("see " + out, abfxLogged > 0);
        assertEquals("see " + out, 0, count("Action failed", text));
        String[] names = {"s1", "s2", "s3", "s4", "s5", "eurusd"};
        for (int i = 0; i < names.length; i++)
        {
            // Each name must report a first S/E/F figure that starts with a nonzero digit.
            find(" " + names[i] + " subscriptions\\(S/E/F\\):[1-9]", text);
        }
        // one total per configuration
        Matcher total = Pattern.compile("total subscriptions\\(S/E/F\\):(\\d+)/\\d+/(\\d+)\\) quotes:(\\d+) "
                                        + "trades\\(S/F/U\\):(\\d+)\\((\\d+)/").matcher(text);
        // sums[g] accumulates regex group g across the totals, so index 0 stays unused. Group 2 is
        // the third S/E/F figure, group 3 the quotes, group 4 the first trades figure and group 5
        // the first figure inside its parentheses.
        int[] sums = new int[6];
        // Two totals are expected, one for each configuration file passed to start; a missing one
        // fails the find.
        for (int n = 0; n < 2; n++)
        {
            assertTrue("see " + out, total.find());
            for (int g = 1; g <= 5; g++)
            {
                sums[g] += group(total, g);
            }
        }
        assertTrue("see " + out, sums[1] >= 6);
        // The third S/E/F figure must be zero in both totals.
        assertEquals("see " + out, 0, sums[2]);
        // quotes still queued when the shutdown stops an actioner are counted but not logged
        assertTrue("see " + out, sums[3] >= logged);
        // Both trade figures must equal the number of TradeResult[status=1 lines in the output.
        assertEquals("see " + out, dealt, sums[4]);
        assertEquals("see " + out, dealt, sums[5]);
    }

    public void testConnectStressWritesLoginStatisticsOnShutdown() throws Exception
    {
        File run = new File(DIR, "run");
        File log = new File(DIR, "log");
        run.mkdirs();
        log.mkdirs();
        File statistics = new File(log, "reconnect_statistics_CONNECT.TEST.log");
        // Removes any file from an earlier run, so the lines read below come from this run.
        statistics.delete();
        start(run, new String[] {"ratesapi.fx.test.FxApiConnectStress", "nsp://realm.example:9000", "fxapi-mock",
                                 "CONNECT.TEST", "10"});
        // Five Disconnected lines means several connect cycles have run before the JVM is stopped.
        awaitLines("Disconnected", 5, 20000);
        String text = stop();

        Matcher login = Pattern.compile("Successful connect in (\\d+) milliseconds").matcher(text);
        int logins = 0;
        int sum = 0;
        int max = 0;
        while (login.find())
        {
            logins++;
            sum += group(login, 1);
            max = Math.max(max, group(login, 1));
        }
        BufferedReader in = new BufferedReader(new FileReader(statistics));
        // The average uses integer division, so 3 logins summing 100 ms must print 33. With no
        // logins, this throws ArithmeticException.
        assertEquals("Average Login time " + sum / logins, in.readLine());
        // Only the prefix of the minimum is checked.
        assertTrue(in.readLine().startsWith("Min Login time "));
        assertEquals("Max Login time " + max, in.readLine());
        in.close();
    }

    public void testBenchmarkLogsStatisticsOfItsGetQuoteCallsAndExits() throws Exception
    {
        start(new File("."), new String[] {"ratesapi.fx.test.FxApiGetQuoteBenchmark", "fx-api-demo.xml", "8"});
        // ended rather than stop, since the benchmark exits by itself; it gets up to 120 s.
        String text = ended(120000);

        assertEquals("see " + out, 0, process.exitValue());
        assertEquals("see " + out, -1, text.indexOf("failed"));
        // Reads group 1 of the first invocations line; find fails the test if that line is
        // missing.
        int calls = group(find("getQuote\\(\\) invocations: (\\d+) activities", text), 1);
        assertTrue("see " + out, calls >= 100000);
        find("getQuote\\(\\) execution times: ", text);
        find("avg execution time for top 99.0%: \\d", text);
    }
}
