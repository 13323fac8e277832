/*
 * Stand-in for the pricing services' rate components repository (registry name
 * "RateComponentsRepository"): what each pair's price is built from now, and its price config.
 */
package com.db.abfx.cash.common.service.quote;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.tradingplus.common.domain.CcyPair;

public interface RateComponentsRepository
{
    RateComponents getCurrentRateComponents(CcyPair ccyPair);

    CcyPair[] getCcyPairs();

    PriceConfig getPriceConfig(CcyPair ccyPair);
}
