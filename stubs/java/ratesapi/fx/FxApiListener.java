/*
 * Stand-in for the FX API's listener interface: connection states are 0 connected, 1 disconnected,
 * 2 unavailable.
 */
package ratesapi.fx;

public interface FxApiListener
{
    void onConnectionChanged(int state);

    void onQuotes(Quotes quotes);

    void onSubscriptionEnded(String subscriptionId);

    void onDebug(String message);

    void onInfo(String message);

    void onWarning(String message);

    void onError(String message);
}
