/*
 * Stand-in for the price engine's utilities: the log4j logger of a class.
 */
package com.db.reflex.reflexIIutils;

import org.apache.log4j.Logger;

public class Utils
{
    public static Logger getLogger(Class type)
    {
        return Logger.getLogger(type);
    }
}
