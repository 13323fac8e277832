/*
 * Stand-in for the FX API's result of a trade that never reached the server: its status (2,
 * rejected), pair and product, and the failure as error code (the exception type) and message.
 * It has no trade details; acknowledge throws as for any result that is not dealt.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Product;
import com.db.fxit.fxplusimpl.exception.FormattedException;

import ratesapi.fx.TradeResult;

public class FailedTradeResult implements TradeResult
{
    private final int status;
    private final String currencyPair;
    private final Product product;
    private final FormattedException error;
    private final String tradeId;

    public FailedTradeResult(int status, String currencyPair, Product product, FormattedException error,
                             String tradeId)
    {
        this.status = status;
        this.currencyPair = currencyPair;
        this.product = product;
        this.error = error;
        this.tradeId = tradeId;
    }

    public int getStatus()
    {
        return status;
    }

    public void acknowledge()
    {
        throw new IllegalStateException("Trade not dealt (status " + status + "): " + getErrorMessage());
    }

    public String getTradeId()
    {
        return tradeId;
    }

    public String getClientId()
    {
        return "";
    }

    public String getClientReference()
    {
        return "";
    }

    public String getCurrencyPair()
    {
        return currencyPair;
    }

    public String getBuySell()
    {
        return "";
    }

    public String getDealerUserId()
    {
        return "";
    }

    public String getCounterpartyName()
    {
        return "";
    }

    public String getTradeDateTime()
    {
        return "";
    }

    public String getNearValueDate()
    {
        return "";
    }

    public String getFarValueDate()
    {
        return "";
    }

    public String getErrorCode()
    {
        return String.valueOf(error.getType());
    }

    public String getErrorMessage()
    {
        return error.getMessage();
    }

    public double getNearRate()
    {
        return 0;
    }

    public double getFarRate()
    {
        return 0;
    }

    public double getNearLeftAmount()
    {
        return 0;
    }

    public double getNearRightAmount()
    {
        return 0;
    }

    public double getFarLeftAmount()
    {
        return 0;
    }

    public double getFarRightAmount()
    {
        return 0;
    }

    public double getForwardPoints()
    {
        return 0;
    }

    public double getSwapPoints()
    {
        return 0;
    }

    public boolean isSpot()
    {
        return product == Product.SPOT;
    }

    public boolean isOutright()
    {
        return product == Product.OUTRIGHT;
    }

    public boolean isSwap()
    {
        return product == Product.SWAP;
    }

    public String toString()
    {
        return "TradeResult[status=" + status + ", " + getErrorCode() + ": " + getErrorMessage() + ", " + currencyPair
            + " " + product + "]";
    }
}
