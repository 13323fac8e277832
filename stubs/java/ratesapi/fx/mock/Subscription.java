/*
 * Part of the FX API stand-in's simulated rates server: what one subscription asked for, and how
 * many quotes it has left before the server ends it.
 */
package ratesapi.fx.mock;

import ratesapi.fx.common.domain.SspLeg;

public class Subscription
{
    public static final int SPOT = 0;
    public static final int FORWARD = 1;
    public static final int SWAP = 2;
    public static final int CUSTOM = 3;
    public static final int CUSTOM_SWAP = 4;
    /** A custom spot of the net amount of its SSP legs. */
    public static final int SSP = 5;

    private final String id;
    private final int kind;
    private final String ccyPair;
    private final String clientId;
    private String buySell = "BS";
    private String nearTenor;
    private String farTenor;
    private String currency;
    private double nearAmount;
    private double farAmount;
    private int remainingQuotes = -1;
    private SspLeg[] legs;

    Subscription(String id, int kind, String ccyPair, String clientId)
    {
        this.id = id;
        this.kind = kind;
        this.ccyPair = ccyPair.toUpperCase();
        this.clientId = clientId == null ? "" : clientId;
    }

    void setCustom(String buySell, String nearTenor, String farTenor, String currency, double nearAmount,
                   double farAmount)
    {
        this.buySell = buySell;
        this.nearTenor = nearTenor;
        this.farTenor = farTenor;
        this.currency = currency;
        this.nearAmount = nearAmount;
        this.farAmount = farAmount;
    }

    void setLegs(SspLeg[] legs)
    {
        this.legs = legs;
    }

    public SspLeg[] getLegs()
    {
        return legs;
    }

    void setQuoteLimit(int quotes)
    {
        remainingQuotes = quotes;
    }

    /** Counts one quote sent; true when that was the last one the subscription gets. */
    synchronized boolean countQuote()
    {
        return remainingQuotes > 0 && --remainingQuotes == 0;
    }

    public String getId()
    {
        return id;
    }

    public int getKind()
    {
        return kind;
    }

    public boolean isCustom()
    {
        return kind == CUSTOM || kind == CUSTOM_SWAP || kind == SSP;
    }

    public String getCcyPair()
    {
        return ccyPair;
    }

    public String getClientId()
    {
        return clientId;
    }

    /** True when the subscription lets the client deal on that side (B or S). */
    public boolean allowsSide(String side)
    {
        return buySell.indexOf(side) >= 0;
    }

    public String getSide()
    {
        return buySell;
    }

    public String getNearTenor()
    {
        return nearTenor;
    }

    public String getFarTenor()
    {
        return farTenor;
    }

    public String getCurrency()
    {
        return currency;
    }

    public double getNearAmount()
    {
        return nearAmount;
    }

    public double getFarAmount()
    {
        return farAmount;
    }
}
