/*
 * Runs three demo programs by reflection on a test config and reads the result file each one
 * writes. Each of the four product keys must appear the expected number of times with a non-empty
 * trade id, no id may repeat, and the file must not contain FAILED.
 */
package ratesapi.fx.test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Runs each demo through its main on a test config and reads the trade ids it wrote.
 */
public class FxApiDemosTest extends TestCase
{
    /**
     * A booked line reads "key=id", for example "swap=123".
     */
    private static final String[] BOOKED = {"spot", "outright", "swap", "custom"};

    public void testFxApiDemoBooksEveryGoodEntry() throws Exception
    {
        List lines = run("FxApiDemo");
        assertBooked(lines, 1);
        assertFalse(lines.toString().indexOf("unknownPair") >= 0);
    }

    public void testFxApiDemoTwiceBooksEachEntryTwice() throws Exception
    {
        assertBooked(run("FxApiDemoTwice"), 2);
    }

    public void testFxApiDemoConnReconnBooksAgainAfterReconnecting() throws Exception
    {
        assertBooked(run("FxApiDemoConnReconn"), 2);
    }

    private static List run(String demo) throws Exception
    {
        // Its path is passed to the demo as the third argument, after the config and "nodelay".
        File result = File.createTempFile(demo, ".txt");
        result.deleteOnExit();
        // The demos close their keyboard reader, so they get one of their own.
        InputStream keyboard = System.in;
        // An empty stream makes any read of the keyboard hit end of input at once.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try
        {
            // The demo class is looked up by name in this package and its static main invoked.
            Class.forName("ratesapi.fx.test." + demo).getMethod("main", new Class[] {String[].class})
                .invoke(null, new Object[] {new String[] {"fx-api-demo-test.xml", "nodelay", result.getPath()}});
        }
        finally
        {
            System.setIn(keyboard);
        }
        List lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(result));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            lines.add(line);
        }
        reader.close();
        return lines;
    }

    private static void assertBooked(List lines, int times)
    {
        List ids = new ArrayList();
        for (int i = 0; i < BOOKED.length; i++)
        {
            int found = 0;
            for (int j = 0; j < lines.size(); j++)
            {
                String line = (String) lines.get(j);
                if (line.startsWith(BOOKED[i] + "="))
                {
                    String id = line.substring(BOOKED[i].length() + 1);
                    // ids is shared across all keys, so one id reported for two bookings fails the
                    // test.
                    assertTrue(line, id.length() > 0 && !ids.contains(id));
                    ids.add(id);
                    found++;
                }
            }
            // Each key must appear exactly times, neither more nor less.
            assertEquals(lines.toString(), times, found);
        }
        assertFalse(lines.toString(), lines.toString().indexOf("FAILED") >= 0);
    }
}
