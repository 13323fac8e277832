/*
 * Stand-in for the FXplus exception type: the kind of failure a FormattedException reports.
 */
package com.db.fxplus.exception;

import java.io.Serializable;

public final class ExceptionType implements Serializable
{
    public static final ExceptionType BUSINESS_NORMAL = new ExceptionType("BUSINESS_NORMAL");

    private final String name;

    private ExceptionType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
