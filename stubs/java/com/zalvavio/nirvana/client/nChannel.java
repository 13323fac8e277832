/*
 * Stand-in for the messaging client's channel: publishing logs the channel, the event's
 * properties and its size (this program has no subscribers on the channels it publishes to).
 */
package com.zalvavio.nirvana.client;

import org.apache.log4j.Logger;

public class nChannel
{
    private static final Logger LOG = Logger.getLogger(nChannel.class);

    private final String realm;
    private final String name;

    nChannel(String realm, String name)
    {
        this.realm = realm;
        this.name = name;
    }

    public void publish(nConsumeEvent event)
    {
        LOG.info("Published on " + name + " (" + realm + "): " + event.getProperties() + ", "
                 + event.getData().length + " bytes");
    }
}
