/*
 * Stand-in for the messaging client's session on a realm. The realm is in process: channels are
 * found by name within the realm URL, and nothing goes over a network.
 */
package com.zalvavio.nirvana.client;

import java.util.HashMap;
import java.util.Map;

public class nSession
{
    /** Channels by realm URL and channel name, shared by every session of this class loader. */
    private static final Map CHANNELS = new HashMap();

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
        String key = realm + "#" + attributes.getName();
        synchronized (CHANNELS)
        {
            nChannel channel = (nChannel) CHANNELS.get(key);
            if (channel == null)
            {
                channel = new nChannel(realm, attributes.getName());
                CHANNELS.put(key, channel);
            }
            return channel;
        }
    }
}
