/*
 * Checks TradeInRms.getDiffs on rows built from key/value pairs. A key present in this row but
 * absent from the other is reported as "key: value <> null". A comparison that finds no difference
 * gives "OK".
 */
package ratesapi.fx.test;

import java.util.Properties;

import junit.framework.TestCase;

public class TradeInRmsTest extends TestCase
{
    /**
     * keysAndValues alternates key and value. An odd length throws ArrayIndexOutOfBoundsException.
     */
    private static TradeInRms trade(String systemId, String[] keysAndValues)
    {
        Properties row = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            row.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        TradeInRms trade = new TradeInRms(systemId);
        trade.setRowInDatabase(row);
        return trade;
    }

    public void testValueMissingOnOneSideIsReported()
    {
        TradeInRms trade1 = trade("1", new String[] {"TRADE.BOOK", "LDN"});
        TradeInRms trade2 = trade("2", new String[] {});
        assertEquals("    TRADE.BOOK: LDN <> null\n", trade1.getDiffs(trade2));
        // keys only in the other row are not compared
        assertEquals("OK", trade2.getDiffs(trade1));
    }
}
