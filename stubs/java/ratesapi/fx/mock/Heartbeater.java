/*
 * Part of the FX API stand-in's simulated rates server: what carries a session's heartbeats to the
 * server. The session uses the one that the Registry gives for "commandapi/Heartbeater", or its
 * own.
 */
package ratesapi.fx.mock;

public interface Heartbeater
{
    void sendHeartbeat(Session session);
}
