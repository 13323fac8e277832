/*
 * Stand-in for the platform's user authenticator service, registered as "UserAuthenticator" by
 * the FX API session at connect: the client the session's user deals for.
 */
package com.db.tradingplus.common.services.userauthenticator;

import com.db.tradingplus.common.domain.pk.ClientPK;

public interface UserAuthenticator
{
    String getClientId();

    ClientPK getClientPK();
}
