/*
 * Stand-in for the messaging client's reconnect handler (in-process realm, no network).
 */
package com.zalvavio.nirvana.client;

public interface nReconnectHandler
{
    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
