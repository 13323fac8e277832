/*
 * On each quotes update, trades one side, tenor and currency, for either a fixed amount or a
 * fraction of the maximum tradable amount. Every attempt and its result are recorded through
 * addTraded.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class OutrightTradingAction extends TradingAction {
    private final String buySell;
    private final String tenor;
    private final String currency;
    /**
     * amount and amountRatio exclude each other: each setter sets the other to NaN. By default
     * amount is NaN and the ratio is 1.0, so the full maximum tradable amount is traded.
     */
    private double amount = Double.NaN;
    private double amountRatio = 1.0;

    OutrightTradingAction(String buySell, String tenor, String currency) {
        this.buySell = buySell;
        this.tenor = tenor;
        this.currency = currency;
    }

    void setAmount(double amount) {
        this.amount = amount;
        amountRatio = Double.NaN;
    }

    void setAmountRatio(double amountRatio) {
        this.amountRatio = amountRatio;
        amount = Double.NaN;
    }

    public void action(Quotes quotes) {
        try {
            double tradeAmount;
            if (!Double.isNaN(amount)) {
                tradeAmount = amount;
            }
            else {
                double maxTradable = quotes.getMaxTradable(buySell, tenor, currency);
                // Rounds down to whole units: a maximum of 1,500,000.7 at ratio 0.3 gives
                // floor(450,000.21) = 450,000.
                tradeAmount = Math.floor(maxTradable * amountRatio);
            }
            Quote quote = quotes.getQuote(buySell, tenor, currency, tradeAmount);
            String clientRef = nextClientRef();
            TradeResult tradeResult = quote.trade(clientRef);

            if (tradeResult.getStatus() == 1) {
                tradeResult.acknowledge();
            }
            else {
                try {
                    tradeResult.acknowledge();
                    throw new RuntimeException("Expected IllegalStateException");
                } catch (IllegalStateException e) {
                }
            }

            // Recorded whatever the status, so failed trades also reach the validation.
            addTraded(quote, currency, tradeAmount, clientRef, tradeResult);
        } catch (FxApiException e) {
            // action declares no checked exceptions, so API failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
