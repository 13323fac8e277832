/*
 * Holds the mutable settings of one named trader that belongs to a SubscriptionConfiguration: its
 * currency, buy/sell side, tenors, amounts, frequency, trade cap and active flag. Every field
 * except the name and owning subscription starts at a default and is changed through setters. The
 * full name joins the subscription's name to the trader's own. Whether the trader is a swap is
 * derived from the far tenor, not stored.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.util.Stringifier;

class TraderConfiguration {
    
    private final String name;
    
    /**
     * Traders start active unless setActive(false) is called.
     */
    private boolean active = true;
    
    private String currency = null;
    
    /**
     * Defaults to "BS"; setBuySell stores any string unchecked.
     */
    private String buySell = "BS";
    
    private String nearTenor = null;
    
    /**
     * Null means no far leg; any non-null value makes isSwap return true.
     */
    private String farTenor = null;
    
    /**
     * No initializer, so it stays 0 until setFrequency is called.
     */
    private int frequency;
    
    /**
     * NaN marks an amount as unset; NaN is unequal even to itself, so callers must test it with
     * Double.isNaN rather than ==.
     */
    private double amountFactor = Double.NaN;
    
    private double nearAmount = Double.NaN;
    
    private double farAmount = Double.NaN;
    
    /**
     * Defaults to Integer.MAX_VALUE until setMaxTradeCount lowers it.
     */
    private int maxTradeCount = Integer.MAX_VALUE;
    
    private final SubscriptionConfiguration subscriptionConfiguration;
    
    TraderConfiguration (SubscriptionConfiguration subscriptionConfiguration, String name) {
        this.subscriptionConfiguration = subscriptionConfiguration;
        this.name = name;
    }
    
    String getName() {
        return name;
    }
    
    /**
     * Joins the names with a dot, so subscription "S1" and trader "t1" give "S1.t1"; a null
     * subscription would throw NullPointerException here.
     */
    String getFullName() {
        return subscriptionConfiguration.getName() + "." + name;
    }
    
    SubscriptionConfiguration getSubscriptionConfiguration() {
        return subscriptionConfiguration;
    }
    
    void setActive(boolean active) {
        this.active = active;
    }
    
    boolean isActive() {
        return active;
    }
    
    void setCurrency(String currency) {
        this.currency = currency;
    }
    
    String getCurrency() {
        return currency;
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
    
    void setFarTenor(String farTenor) {
        this.farTenor = farTenor;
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
    
    double getAmountFactor() {
        return amountFactor;
    }
    
    void setAmountFactor(double amountFactor) {
        this.amountFactor = amountFactor;
    }
    
    int getFrequency() {
        return frequency;
    }
    
    void setFrequency(int frequency) {
        this.frequency = frequency;
    }
    
    /**
     * The near amount is written under the key "amount", and the far amount is not included.
     */
    public String toString() {
       return new Stringifier(this).add("name", getName()).add("frequency", getFrequency()).add("active", isActive())
               .add("currency", getCurrency()).add("buySell", getBuySell()).add("nearTenor", getNearTenor())
               .add("farTenor", getFarTenor()).add("amountFactor", getAmountFactor()).add("amount", getNearAmount())
               .add("maxTradeCount", getMaxTradeCount()).toString();
    }

    public boolean isSwap() {
        // Only the far tenor decides this, so setFarTenor("1M") turns the trader into a swap even
        // if farAmount is still NaN.
        return farTenor!= null;
    }

    public int getMaxTradeCount() {
        return maxTradeCount;
    }

    public void setMaxTradeCount(int maxTradeCount) {
        this.maxTradeCount = maxTradeCount;
    }
}
