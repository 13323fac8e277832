/*
 * Stand-in for the pricing services' spot pricer (registry name "SpotPricer"): sets the trader's
 * spot rates of a price's legs.
 */
package com.db.abfx.cash.common.service.spotpricer;

import com.db.abfx.cash.common.domain.Price;

public interface SpotPricer
{
    void price(Price price);
}
