/*
 * Stand-in for the messaging client's session factory: sessions of an in-process realm.
 */
package com.zalvavio.nirvana.client;

public class nSessionFactory
{
    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String user)
    {
        return new nSession(attributes.getRealms()[0], user);
    }
}
