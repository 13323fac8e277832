/*
 * Stand-in for the pricing services' forward pricer (registry name "FwdPricer"): sets the trader's
 * swap points of a price's forward legs.
 */
package com.db.abfx.cash.common.service.fwdpricer;

import com.db.abfx.cash.common.domain.Price;

public interface FwdPricer
{
    void price(Price price);
}
