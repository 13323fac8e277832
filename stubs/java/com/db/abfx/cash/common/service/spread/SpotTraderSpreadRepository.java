/*
 * Stand-in for the pricing services' spot trader spread repository (registry name
 * "SpotTraderSpreadRepository").
 */
package com.db.abfx.cash.common.service.spread;

import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface SpotTraderSpreadRepository
{
    SpotTraderSpread findSpotTraderSpreadByClientPk(ClientPK clientPK);
}
