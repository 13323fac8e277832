/*
 * Stand-in for the pricing services' client profile repository (registry name
 * "ClientProfileRepository").
 */
package com.db.abfx.cash.common.service.client;

import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface ClientProfileRepository
{
    ClientProfile findClientProfileByClientPK(ClientPK clientPK);
}
