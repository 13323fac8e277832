/*
 * Stand-in for the messaging client's session on a realm. The realm is in process: a channel is
 * its name within the realm URL, and nothing goes over a network.
 */
package com.zalvavio.nirvana.client;

public class nSession
{
    private final String realm;
    private final String user;
    private boolean initialised;

    nSession(String realm, String user)
    {
        this.realm = realm;
        this.user = user;
    }

    public void init()
    {
        initialised = true;
    }

    public nChannel findChannel(nChannelAttributes attributes)
    {
        if (!initialised)
        {
            throw new IllegalStateException("Session for " + user + " on " + realm + " is not initialised");
        }
        return new nChannel(realm, attributes.getName());
    }
}
