/*
 * Stand-in for the FX API's test heartbeater, registered as "fxapi/mock/Heartbeater": it carries
 * heartbeats like the session's own until told to fail, and then sends none.
 */
package ratesapi.fx.common.services.userauthenticator;

import ratesapi.fx.mock.Heartbeater;
import ratesapi.fx.mock.Session;

public class HeartbeaterMock implements Heartbeater
{
    private volatile boolean failToSentHeartbeat;

    public void setFailToSentHeartbeat(boolean fail)
    {
        failToSentHeartbeat = fail;
    }

    public void sendHeartbeat(Session session)
    {
        if (!failToSentHeartbeat)
        {
            session.receiveHeartbeat();
        }
    }
}
