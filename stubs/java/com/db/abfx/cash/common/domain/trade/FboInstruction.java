/*
 * Stand-in for the pricing domain's for-benefit-of instruction: one client's share of a trade.
 */
package com.db.abfx.cash.common.domain.trade;

public class FboInstruction
{
    private String clientId;
    private char serverBuySell;
    private boolean farLeg;
    private double nearLeftAmount;
    private double nearRightAmount;
    private double farLeftAmount;
    private double farRightAmount;

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setServerBuySell(char serverBuySell)
    {
        this.serverBuySell = serverBuySell;
    }

    public void setFarLeg(boolean farLeg)
    {
        this.farLeg = farLeg;
    }

    public double getNearLeftAmount()
    {
        return nearLeftAmount;
    }

    public void setNearLeftAmount(double nearLeftAmount)
    {
        this.nearLeftAmount = nearLeftAmount;
    }

    public double getNearRightAmount()
    {
        return nearRightAmount;
    }

    public void setNearRightAmount(double nearRightAmount)
    {
        this.nearRightAmount = nearRightAmount;
    }

    public double getFarLeftAmount()
    {
        return farLeftAmount;
    }

    public void setFarLeftAmount(double farLeftAmount)
    {
        this.farLeftAmount = farLeftAmount;
    }

    public double getFarRightAmount()
    {
        return farRightAmount;
    }

    public void setFarRightAmount(double farRightAmount)
    {
        this.farRightAmount = farRightAmount;
    }

    public String toString()
    {
        return "FboInstruction[client=" + clientId + ", " + serverBuySell + ", near=" + nearLeftAmount + "/"
            + nearRightAmount + (farLeg ? ", far=" + farLeftAmount + "/" + farRightAmount : "") + "]";
    }
}
