/*
 * Trades one swap for each Quotes passed to action, using either fixed leg amounts or a fraction
 * of what the quotes allow. Each attempt is recorded through addTraded. setAmounts and
 * setAmountRatio each reset the other mode to NaN, so the latest call decides the mode.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.BuySell;

public class SwapTradingAction extends TradingAction {
    private final String buySell;
    private final String nearTenor;
    private final String farTenor;
    private final String currency;

    /**
     * A NaN near amount selects ratio mode in action; with neither setter called, the ratio of 1
     * trades the full tradable amount.
     */
    private double nearAmount = Double.NaN;
    private double farAmount = Double.NaN;
    private double amountRatio = 1;

    SwapTradingAction(String buySell, String nearTenor, String farTenor, String currency) {
        this.buySell = buySell;
        this.nearTenor = nearTenor;
        this.farTenor = farTenor;
        this.currency = currency;
    }

    void setAmounts(double nearAmount, double farAmount) {
        this.nearAmount = nearAmount;
        this.farAmount = farAmount;
        this.amountRatio = Double.NaN;
    }

    void setAmountRatio(double ratio) {
        this.amountRatio = ratio;
        this.nearAmount = Double.NaN;
        this.farAmount = Double.NaN;
    }

    public void action(Quotes quotes) {
        try {
            double nearAmount = this.nearAmount;
            double farAmount = this.farAmount;

            if (Double.isNaN(nearAmount)) {
                // The near leg's maximum is looked up for the side opposite buySell, and the far
                // leg's maximum for buySell itself.
                double nearMaxTradable = quotes.getMaxTradable(BuySell.valueOf(buySell).invert().getName(), nearTenor, currency);
                double farMaxTradable = quotes.getMaxTradable(buySell, farTenor, currency);
                // Example: near max 1,000,000, far max 800,000 and ratio 0.3 give floor(240000.0)
                // = 240000, used for both legs.
                nearAmount = Math.floor(Math.min(nearMaxTradable, farMaxTradable) * amountRatio);
                farAmount = nearAmount;
            }

            Quote quote = quotes.getSwapQuote(buySell, nearTenor, farTenor, currency, nearAmount, farAmount);

            String clientRef = nextClientRef();
            TradeResult result = quote.trade(clientRef);
            addTraded(quote, currency, nearAmount, farAmount, clientRef, result);
        } catch (FxApiException e) {
            // Wrapping the checked exception makes any quote or trade failure end the action with
            // an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
