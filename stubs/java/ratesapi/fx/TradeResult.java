/*
 * Stand-in for the FX API's trade result: status 1 dealt, 2 rejected, 3 unknown. Left amounts are
 * in the base currency, right amounts in the quoted one, and buy/sell is in base-currency terms.
 */
package ratesapi.fx;

public interface TradeResult
{
    int getStatus();

    /** Confirms a dealt trade; throws IllegalStateException for any other status. */
    void acknowledge();

    String getTradeId();

    String getClientId();

    String getClientReference();

    String getCurrencyPair();

    String getBuySell();

    String getDealerUserId();

    String getCounterpartyName();

    String getTradeDateTime();

    String getNearValueDate();

    String getFarValueDate();

    String getErrorCode();

    String getErrorMessage();

    double getNearRate();

    double getFarRate();

    double getNearLeftAmount();

    double getNearRightAmount();

    double getFarLeftAmount();

    double getFarRightAmount();

    double getForwardPoints();

    double getSwapPoints();

    boolean isSpot();

    boolean isOutright();

    boolean isSwap();
}
