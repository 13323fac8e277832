/*
 * Stand-in for the price engine's configuration exception: settings it cannot start with.
 */
package com.db.reflex.reflexIIutils;

public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }
}
