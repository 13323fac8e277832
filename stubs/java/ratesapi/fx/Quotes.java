/*
 * Stand-in for the FX API's quotes: one immutable snapshot of a subscription's prices.
 */
package ratesapi.fx;

public interface Quotes
{
    String getSubscriptionId();

    String getCurrencyPair();

    Quote getQuote(String buySell, String tenor, String currency, double amount) throws FxApiException;

    Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String currency, double nearAmount,
                       double farAmount) throws FxApiException;

    Quote getClientQuote(String buySell, String tenor, String currency, double amount, double clientRate)
        throws FxApiException;

    Quote[] getPriceRungs(String buySell, String tenor, String currency) throws FxApiException;

    double getMaxTradable(String buySell, String tenor, String currency);

    int getForwardPointsTickSize();

    int getSpotPriceDecimals();

    int getOutrightPriceDecimals();

    int getForwardPointsDecimals();

    int getCurrencyDecimals(String currency);

    double getSpotPriceRounding();
}
