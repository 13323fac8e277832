/*
 * Stand-in for the FX API's rate subscription: what a client asks to be quoted (pair, client,
 * product, side, tenors, currency, amounts, client rate) and the id the API gave it.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class RateSubscription
{
    private String id;
    private CcyPair ccyPair;
    private final ClientPK clientPK;
    private final Product product;
    private BuySell buySell;
    private Tenor tenor;
    private Tenor farTenor;
    private Ccy tradingCurrency;
    private double amount;
    private double farAmount;
    private boolean custom;
    private boolean clientQuote;
    private double clientRate;
    private String clientRef;
    private boolean interestPricing;

    private RateSubscription(String ccyPair, String clientId, Product product)
    {
        this.ccyPair = CcyPair.createCcyPair(ccyPair);
        this.clientPK = ClientPK.valueOf(clientId, "");
        this.product = product;
    }

    public static RateSubscription createRateSubscription(String ccyPair, String clientId, Product product)
    {
        return new RateSubscription(ccyPair, clientId, product);
    }

    public static RateSubscription createCustomSpotRateSubscription(String ccyPair, String buySell,
                                                                    String tradingCurrency, String tenor,
                                                                    double amount, String clientId)
    {
        RateSubscription subscription = new RateSubscription(ccyPair, clientId, Product.SPOT);
        subscription.setBuySell(BuySell.valueOf(buySell));
        subscription.setTradingCurrency(Ccy.createCcy(tradingCurrency));
        subscription.setTenor(Tenor.valueOf(tenor));
        subscription.setAmount(amount);
        subscription.setCustom(true);
        return subscription;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public CcyPair getCcyPair()
    {
        return ccyPair;
    }

    public void setCcyPair(CcyPair ccyPair)
    {
        this.ccyPair = ccyPair;
    }

    public ClientPK getClientPK()
    {
        return clientPK;
    }

    public Product getProduct()
    {
        return product;
    }

    public BuySell getBuySell()
    {
        return buySell;
    }

    public void setBuySell(BuySell buySell)
    {
        this.buySell = buySell;
    }

    public Tenor getTenor()
    {
        return tenor;
    }

    public void setTenor(Tenor tenor)
    {
        this.tenor = tenor;
    }

    public Tenor getFarTenor()
    {
        return farTenor;
    }

    public void setFarTenor(Tenor farTenor)
    {
        this.farTenor = farTenor;
    }

    public Ccy getTradingCurrency()
    {
        return tradingCurrency;
    }

    public void setTradingCurrency(Ccy tradingCurrency)
    {
        this.tradingCurrency = tradingCurrency;
    }

    public double getAmount()
    {
        return amount;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public double getFarAmount()
    {
        return farAmount;
    }

    public void setFarAmount(double farAmount)
    {
        this.farAmount = farAmount;
    }

    public boolean isCustom()
    {
        return custom;
    }

    public void setCustom(boolean custom)
    {
        this.custom = custom;
    }

    public boolean isClientQuote()
    {
        return clientQuote;
    }

    public void setClientQuote(boolean clientQuote)
    {
        this.clientQuote = clientQuote;
    }

    public double getClientRate()
    {
        return clientRate;
    }

    public void setClientRate(double clientRate)
    {
        this.clientRate = clientRate;
    }

    public String getClientRef()
    {
        return clientRef;
    }

    public void setClientRef(String clientRef)
    {
        this.clientRef = clientRef;
    }

    public boolean isInterestPricing()
    {
        return interestPricing;
    }

    public void setInterestPricing(boolean interestPricing)
    {
        this.interestPricing = interestPricing;
    }

    public String toString()
    {
        StringBuffer text = new StringBuffer("RateSubscription[id=").append(id).append(", ").append(ccyPair)
            .append(", client=").append(clientPK.getClientId()).append(", ").append(product).append(", ")
            .append(buySell).append(' ').append(tradingCurrency).append(' ').append(amount).append(' ').append(tenor);
        if (farTenor != null)
        {
            text.append(" / ").append(farAmount).append(' ').append(farTenor);
        }
        if (custom)
        {
            text.append(", custom");
        }
        if (clientQuote)
        {
            text.append(", clientRate=").append(clientRate);
        }
        if (interestPricing)
        {
            text.append(", interest pricing");
        }
        return text.append(']').toString();
    }
}
