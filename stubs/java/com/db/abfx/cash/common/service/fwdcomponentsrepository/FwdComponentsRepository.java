/*
 * Stand-in for the pricing services' forward components repository (registry name
 * "FwdComponentsRepository"): the quote set of each pair.
 */
package com.db.abfx.cash.common.service.fwdcomponentsrepository;

import com.db.tradingplus.common.domain.CcyPair;

public interface FwdComponentsRepository
{
    QuoteSet getQuoteSet(CcyPair ccyPair);
}
