/*
 * Stand-in for the FX API's trade query: trade dates from and to (ISO-8601, compared by day) and
 * an optional client.
 */
package ratesapi.fx;

public class TradeQuery
{
    private String fromTradeDate;
    private String toTradeDate;
    private String clientId;

    public void setFromTradeDate(String fromTradeDate)
    {
        this.fromTradeDate = fromTradeDate;
    }

    public void setToTradeDate(String toTradeDate)
    {
        this.toTradeDate = toTradeDate;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getFromTradeDate()
    {
        return fromTradeDate;
    }

    public String getToTradeDate()
    {
        return toTradeDate;
    }

    public String getClientId()
    {
        return clientId;
    }
}
