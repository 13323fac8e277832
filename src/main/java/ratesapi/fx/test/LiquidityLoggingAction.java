/*
 * On each quotes update, logs the maximum tradable sell and buy amounts at spot and at one month,
 * measured in the pair's left currency.
 */
package ratesapi.fx.test;

import java.text.DecimalFormat;

import ratesapi.fx.Quotes;

/** 
 * Logs amounts available to trade in spot and 1m.
 */
public class LiquidityLoggingAction extends LoggingAction {
    /**
     * Pattern "0" prints whole units, with no decimals and no grouping.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0");

    public LiquidityLoggingAction() {
    }

    public void action(Quotes quotes) {
        // Takes the first three characters as the left currency: "GBPUSD" gives "GBP".
        String leftCurrency = quotes.getCurrencyPair().substring(0, 3);
        double maxSpotSell = quotes.getMaxTradable("S", "SPOT", leftCurrency);
        double maxSpotBuy = quotes.getMaxTradable("B", "SPOT", leftCurrency);
        double max1MSell = quotes.getMaxTradable("S", "1M", leftCurrency);
        double max1MBuy = quotes.getMaxTradable("B", "1M", leftCurrency);
        log.info("Spot: " + FORMAT.format(maxSpotSell)
                + "/" + FORMAT.format(maxSpotBuy)
                + ", 1M: " + FORMAT.format(max1MSell)
                + "/" + FORMAT.format(max1MBuy));
    }
}
