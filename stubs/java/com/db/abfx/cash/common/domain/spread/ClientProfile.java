/*
 * Stand-in for the pricing domain's client profile: the key of the client it belongs to.
 */
package com.db.abfx.cash.common.domain.spread;

import com.db.tradingplus.common.domain.pk.ClientPK;

public class ClientProfile
{
    private final ClientPK clientPK;

    public ClientProfile(ClientPK clientPK)
    {
        this.clientPK = clientPK;
    }

    public ClientPK getClientPK()
    {
        return clientPK;
    }
}
