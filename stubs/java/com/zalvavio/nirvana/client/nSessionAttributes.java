/*
 * Stand-in for the messaging client's session attributes: the realm URLs a session is for.
 */
package com.zalvavio.nirvana.client;

public class nSessionAttributes
{
    private final String[] realms;

    public nSessionAttributes(String[] realms)
    {
        this.realms = (String[]) realms.clone();
    }

    public String[] getRealms()
    {
        return (String[]) realms.clone();
    }
}
