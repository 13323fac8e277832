/*
 * Mutable settings for one named subscription, together with the trader configurations attached to
 * it by name. The defaults describe a two-way subscription with empty tenors, no currency, NaN
 * amounts meaning unset, and server-ended subscriptions ignored. Setting a far tenor is what marks
 * the subscription as a swap. getTrader creates each trader the first time it is asked for, so
 * repeated lookups of one name share a single TraderConfiguration.
 */
package ratesapi.fx.test;

import java.util.HashMap;
import java.util.Map;

class SubscriptionConfiguration {
    public static final String RESUBSCRIBE = "resubscribe";
    public static final String IGNORE = "ignore";

    private final String name;
    /**
     * Keyed by trader name; each value is built with a back-reference to this subscription.
     */
    private final Map tradersByName = new HashMap();

    private boolean active = true;
    private String pair = null;
    private String buySell = "BS";
    private String nearTenor = "";
    private String farTenor = "";
    private String currency = "";
    private double nearAmount = Double.NaN;
    private double farAmount = Double.NaN;
    private String onEnded = IGNORE;
    private long resubscribeDelayMillis;
    /**
     * Only setFarTenor sets this; there is no way to turn it back off.
     */
    private boolean swap = false;

    SubscriptionConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isActive() {
        return active;
    }

    boolean isSwap() {
        return swap;
    }

    /**
     * True whenever no currency is set, that is, for the default empty string.
     */
    boolean isRfds() {
        return currency.length() == 0;
    }
    
    void setPair(String pair) {
        this.pair = pair;
    }

    String getPair() {
        return pair;
    }

    String getBuySell() {
        return buySell;
    }

    void setBuySell(String buySell) {
        this.buySell = buySell;
    }

    String getNearTenor() {
        return nearTenor;
    }

    void setNearTenor(String nearTenor) {
        this.nearTenor = nearTenor;
    }

    String getFarTenor() {
        return farTenor;
    }

    /**
     * Any call marks this as a swap, even one passing an empty string.
     */
    void setFarTenor(String farTenor) {
        this.farTenor = farTenor;
        this.swap = true;
    }

    String getCurrency() {
        return currency;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    double getNearAmount() {
        return nearAmount;
    }

    void setNearAmount(double nearAmount) {
        this.nearAmount = nearAmount;
    }

    double getFarAmount() {
        return farAmount;
    }

    void setFarAmount(double farAmount) {
        this.farAmount = farAmount;
    }

    /**
     * Only IGNORE and RESUBSCRIBE are accepted; anything else throws, and a null argument fails on
     * the equals call.
     */
    void setOnEnded(String onEnded) {
        if (!onEnded.equals(IGNORE) &&
            !onEnded.equals(RESUBSCRIBE)) {
            throw new IllegalArgumentException("Unknown onEnded: " + onEnded);
        }
        this.onEnded = onEnded;
    }

    String getOnEnded() {
        return onEnded;
    }

    boolean isResubscribeOnEnded() {
        return getOnEnded().equals(RESUBSCRIBE);
    }

    void setResubscribeDelayMillis(long millis) {
        this.resubscribeDelayMillis = millis;
    }

    long getResubscribeDelayMillis() {
        return resubscribeDelayMillis;
    }

    /**
     * Lazily creates and caches the trader, so the first lookup of a name defines it and later
     * lookups return that same object.
     */
    TraderConfiguration getTrader(String name) {
        TraderConfiguration trader = (TraderConfiguration)tradersByName.get(name);
        if (trader == null) {
            trader = new TraderConfiguration(this, name);
            tradersByName.put(name, trader);
        }
        return trader;
    }

    /**
     * The order follows HashMap iteration, so it is not the order in which traders were added.
     */
    TraderConfiguration[] getTraders() {
        return (TraderConfiguration[])
            tradersByName.values().toArray(new TraderConfiguration[tradersByName.size()]);
    }
}
