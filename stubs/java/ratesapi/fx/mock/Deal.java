/*
 * Part of the FX API stand-in's simulated rates server: the result of trading a quote, dealt
 * (status 1) or rejected (status 2 with an error code and message).
 */
package ratesapi.fx.mock;

import ratesapi.fx.TradeResult;
import ratesapi.fx.common.PriceQuote;

public class Deal implements TradeResult
{
    private final PriceQuote quote;
    private final String clientRef;
    private final String clientId;
    private final String buySell;
    private int status = 2;
    private String errorCode;
    private String errorMessage;
    private String tradeId = "";
    private String tradeDateTime = "";
    private String dealerUserId = "";
    private String counterpartyName = "";
    private double nearRate;
    private double farRate;
    private double nearLeft;
    private double nearRight;
    private double farLeft;
    private double farRight;

    Deal(PriceQuote quote, String clientRef, String clientId)
    {
        this.quote = quote;
        this.clientRef = clientRef;
        this.clientId = clientId;
        boolean clientBuysBase = quote.getBuySell().equals("B")
            == quote.getQuotes().getState().isBase(quote.getTradingCurrency());
        buySell = clientBuysBase ? "B" : "S";
    }

    Deal reject(String code, String message)
    {
        status = 2;
        errorCode = code;
        errorMessage = message;
        return this;
    }

    /** Fills the dealt details: amounts in both currencies at the rates dealt. */
    Deal deal(String tradeId, String tradeDateTime, String dealerUserId, String counterpartyName, double amount,
              double nearRate)
    {
        PairState state = quote.getQuotes().getState();
        String ccy = quote.getTradingCurrency();
        status = 1;
        this.tradeId = tradeId;
        this.tradeDateTime = tradeDateTime;
        this.dealerUserId = dealerUserId;
        this.counterpartyName = counterpartyName;
        this.nearRate = nearRate;
        double counter = state.counterAmount(amount, ccy, nearRate);
        nearLeft = state.isBase(ccy) ? amount : counter;
        nearRight = state.isBase(ccy) ? counter : amount;
        if (quote.isSwap())
        {
            farRate = quote.getFarRate();
            double farAmount = quote.getFarAmount();
            double farCounter = state.counterAmount(farAmount, ccy, farRate);
            farLeft = state.isBase(ccy) ? farAmount : farCounter;
            farRight = state.isBase(ccy) ? farCounter : farAmount;
        }
        return this;
    }

    public void acknowledge()
    {
        if (status != 1)
        {
            throw new IllegalStateException("Trade not dealt (status " + status + "): " + errorMessage);
        }
    }

    public int getStatus()
    {
        return status;
    }

    public String getTradeId()
    {
        return tradeId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientReference()
    {
        return clientRef;
    }

    public String getCurrencyPair()
    {
        return quote.getQuotes().getCurrencyPair();
    }

    public String getBuySell()
    {
        return buySell;
    }

    public String getDealerUserId()
    {
        return dealerUserId;
    }

    public String getCounterpartyName()
    {
        return counterpartyName;
    }

    public String getTradeDateTime()
    {
        return tradeDateTime;
    }

    public String getNearValueDate()
    {
        return quote.getNearDate();
    }

    public String getFarValueDate()
    {
        return quote.getFarDate();
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public double getNearRate()
    {
        return nearRate;
    }

    public double getFarRate()
    {
        return farRate;
    }

    public double getNearLeftAmount()
    {
        return nearLeft;
    }

    public double getNearRightAmount()
    {
        return nearRight;
    }

    public double getFarLeftAmount()
    {
        return farLeft;
    }

    public double getFarRightAmount()
    {
        return farRight;
    }

    public double getForwardPoints()
    {
        return quote.isOutright() ? quote.getNearForwardPoints() : 0;
    }

    public double getSwapPoints()
    {
        return quote.getSwapPoints();
    }

    public boolean isSpot()
    {
        return quote.isSpot();
    }

    public boolean isOutright()
    {
        return quote.isOutright();
    }

    public boolean isSwap()
    {
        return quote.isSwap();
    }

    public String toString()
    {
        if (status != 1)
        {
            return "TradeResult[status=" + status + ", " + errorCode + ": " + errorMessage + ", clientRef=" + clientRef
                + ", " + getCurrencyPair() + "]";
        }
        StringBuffer text = new StringBuffer("TradeResult[status=1, tradeId=").append(tradeId).append(", ")
            .append(tradeDateTime).append(", dealer=").append(dealerUserId).append(", counterparty=")
            .append(counterpartyName).append(", clientId=").append(clientId).append(", clientRef=").append(clientRef)
            .append(", ").append(getCurrencyPair()).append(' ').append(buySell).append(", near ")
            .append(getNearValueDate()).append(' ').append(nearLeft).append('/').append(nearRight).append('@')
            .append(nearRate);
        if (isSwap())
        {
            text.append(", far ").append(getFarValueDate()).append(' ').append(farLeft).append('/').append(farRight)
                .append('@').append(farRate).append(", swapPoints=").append(getSwapPoints());
        }
        else if (isOutright())
        {
            text.append(", forwardPoints=").append(getForwardPoints());
        }
        return text.append(']').toString();
    }
}
