/*
 * Logs the currency pair with the spot sell and spot buy rates for 1000 EUR, followed by the
 * current time in milliseconds, all tab-separated.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class AbfxTestLoggingAction extends LoggingAction {

    public void action(Quotes quotes) {
        try {
            Quote spotSell = quotes.getQuote("S", "SPOT", "EUR", 1000.0D);

            Quote spotBuy = quotes.getQuote("B", "SPOT", "EUR", 1000.0D);

            log.info(quotes.getCurrencyPair() + " " +
                                           spotSell.getSpotRate() + "\t" +
                                           spotBuy.getSpotRate() + "\t" +
                                           System.currentTimeMillis());
        }
        catch (FxApiException fxApiException) {
            // Rethrown unchecked because action cannot declare FxApiException.
            throw new RuntimeException(fxApiException);
        }
    }
}
