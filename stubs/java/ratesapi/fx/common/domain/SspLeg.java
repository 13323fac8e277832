/*
 * Stand-in for the FX API's SSP leg: one spot or outright order netted into an SSP trade; the
 * server fills in its value date and rate.
 */
package ratesapi.fx.common.domain;

import com.db.tradingplus.common.domain.pk.ClientPK;

public class SspLeg
{
    private final String buySell;
    private final String tenor;
    private final double amount;
    private final String tradingCurrency;
    private ClientPK clientPK;
    private String valueDate;
    private double rate;

    public SspLeg(String buySell, String tenor, double amount, String tradingCurrency)
    {
        this.buySell = buySell;
        this.tenor = tenor;
        this.amount = amount;
        this.tradingCurrency = tradingCurrency;
    }

    /** A copy of this leg filled with its value date and rate. */
    public SspLeg fill(String valueDate, double rate)
    {
        SspLeg filled = new SspLeg(buySell, tenor, amount, tradingCurrency);
        filled.clientPK = clientPK;
        filled.valueDate = valueDate;
        filled.rate = rate;
        return filled;
    }

    public void setClientPK(ClientPK clientPK)
    {
        this.clientPK = clientPK;
    }

    public String getBuySell()
    {
        return buySell;
    }

    public String getTenor()
    {
        return tenor;
    }

    public double getAmount()
    {
        return amount;
    }

    public String getTradingCurrency()
    {
        return tradingCurrency;
    }

    public String getValueDate()
    {
        return valueDate;
    }

    public String toString()
    {
        return "SspLeg[" + buySell + " " + amount + " " + tradingCurrency + " " + tenor + ", client=" + clientPK
            + (valueDate != null ? ", " + valueDate + "@" + rate : "") + "]";
    }
}
