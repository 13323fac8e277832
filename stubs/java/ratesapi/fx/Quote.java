/*
 * Stand-in for the FX API's quote: one tradable price taken from a Quotes snapshot.
 */
package ratesapi.fx;

public interface Quote
{
    String getId();

    String getBuySell();

    String getTradingCurrency();

    String getNearTenor();

    String getFarTenor();

    String getNearDate();

    String getFarDate();

    String getSpotDate();

    double getNearAmount();

    double getFarAmount();

    double getNearRate();

    double getFarRate();

    double getSpotRate();

    double getNearForwardPoints();

    double getFarForwardPoints();

    double getSwapPoints();

    boolean isValid();

    boolean isTradable();

    boolean isSpot();

    boolean isOutright();

    boolean isSwap();

    TradeResult trade(String clientRef);

    TradeResult tradeOnBehalf(String clientRef, String onBehalfOf);

    TradeResult tradeOnClientRate(double clientRate, String clientRef);

    TradeResult tradeOnBehalfOnClientRate(double clientRate, String clientRef, String onBehalfOf);

    /** Deals part of the quoted amount at the quote's rate. */
    TradeResult partialFill(double amount, String clientRef);

    /** Deals part of the quoted amount at the given rate, which must not be better for the client. */
    TradeResult partialFill(double amount, double rate, String clientRef);

    TradeResult partialFillOnBehalf(double amount, String clientRef, String onBehalfOf);

    TradeResult partialFillOnBehalf(double amount, double rate, String clientRef, String onBehalfOf);
}
