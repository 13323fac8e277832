/*
 * Stand-in for the pricing services' price factory (registry name "PriceFactory"): laddered
 * prices of a pair for a client and an amount of the dealt currency, and their validation.
 */
package com.db.abfx.cash.common.service.pricefactory;

import com.db.abfx.cash.common.domain.Price;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface PriceFactory
{
    Price createLadderedSpotPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double amount);

    Price createLadderedOutrightPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double amount);

    Price createLadderedSwapPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double nearAmount,
                                  double farAmount);

    void validatePrice(Price price);
}
