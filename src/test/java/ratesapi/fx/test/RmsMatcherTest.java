package ratesapi.fx.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Runs RmsMatcher on the shipped property files and their example databases
 * (stubs/resources/db/rms1.sql, rms2.sql, abfx1.sql, abfx2.sql).
 */
public class RmsMatcherTest extends TestCase
{
    public void testMainReportsMatchesDiffsAndCountMismatch() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            RmsMatcher.main(new String[] {"/rms1.properties", "/rms2.properties", "/abfx1.properties", "/abfx2.properties"});
        }
        finally
        {
            System.setOut(out);
        }
        String report = buffer.toString();

        // Each block names an ABFX id pair, then each RMS id pair with either OK or its differing
        // columns.
        assertContains(report, "ABFX tradeIds = 25865 - 25866:\n  RMS SystemIds = 700001-800001:\nOK");
        // a string column and a number column of the swap differ, its second row matches
        assertContains(report, "ABFX tradeIds = 25867 - 25868:\n  RMS SystemIds = 700002-800002:\n");
        // A difference is written as "TABLE.COLUMN: first <> second".
        assertContains(report, "    TRADE.BOOK: LDNFXFWD <> LDNFXFWD2\n");
        assertContains(report, "    FXSWAP.FARNOTIONAL: 1000000 <> 1000500\n");
        assertContains(report, "  RMS SystemIds = 700003-800003:\nOK");
        // 25873 and 25874 have no position-manager row: found by the default FXP2 ids
        assertContains(report, "ABFX tradeIds = 25873 - 25874:\n  RMS SystemIds = 700004-800004:\n");
        assertContains(report, "    TRADE.TRADEDATE: 2007-08-01 00:00:00.0 <> 2007-08-02 00:00:00.0\n");
        // NULL stands for a null column on one side.
        assertContains(report, "    TRADE.MARKUPAMT: 25.00 <> NULL\n");
        // Two rows on one side against one row on the other are reported as a count mismatch with
        // no column comparison.
        assertContains(report, "ABFX tradeIds = 25877 - 25878:\nCount mismatch: 2 1\n");
    }

    private static void assertContains(String text, String part)
    {
        assertTrue("missing [" + part + "] in:\n" + text, text.indexOf(part) >= 0);
    }
}
