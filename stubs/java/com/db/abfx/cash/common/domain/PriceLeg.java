/*
 * Stand-in for the pricing domain's price leg: one dated leg of a price (its spot leg, an
 * outright's leg, a swap's near or far leg) with its amount in the dealt currency, the trader's
 * spot rate and swap points and the sales markups on each market side, and the dealer's book it
 * routes to. Swap points are in rate units (points times 10^-tick size).
 */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;

public class PriceLeg implements Serializable
{
    private String tenor;
    private FinDate valueDate;
    private double amount;
    private final double[] traderSpot = new double[2];
    private final double[] salesSpotMarkup = new double[2];
    private final double[] traderSwapPoints = new double[2];
    private final double[] salesSwapPointsMarkup = new double[2];
    private String reflexDealer;
    private String area;
    private String portfolio;

    public PriceLeg(String tenor, FinDate valueDate, double amount)
    {
        this.tenor = tenor;
        this.valueDate = valueDate;
        this.amount = amount;
    }

    public String getTenor()
    {
        return tenor;
    }

    public void setTenor(String tenor)
    {
        this.tenor = tenor;
    }

    public boolean isTenorSpecified()
    {
        return tenor != null && tenor.length() > 0;
    }

    public FinDate getValueDate()
    {
        return valueDate;
    }

    public void setValueDate(FinDate valueDate)
    {
        this.valueDate = valueDate;
    }

    public double getAmount()
    {
        return amount;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public void setTraderSpot(double rate, MarketSide side)
    {
        traderSpot[index(side)] = rate;
    }

    public void setSalesSpotMarkup(double markup, MarketSide side)
    {
        salesSpotMarkup[index(side)] = markup;
    }

    public void setTraderSwapPoints(double points, MarketSide side)
    {
        traderSwapPoints[index(side)] = points;
    }

    public void setSalesSwapPointsMarkup(double markup, MarketSide side)
    {
        salesSwapPointsMarkup[index(side)] = markup;
    }

    public void setReflexDealer(String reflexDealer)
    {
        this.reflexDealer = reflexDealer;
    }

    public void setArea(String area)
    {
        this.area = area;
    }

    public void setPortfolio(String portfolio)
    {
        this.portfolio = portfolio;
    }

    private static int index(MarketSide side)
    {
        return side == MarketSide.BID ? 0 : 1;
    }
}
