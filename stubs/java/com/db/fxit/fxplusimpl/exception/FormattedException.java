/*
 * Stand-in for the FXplus formatted exception: a failure of an ExceptionType whose message is a
 * java.text.MessageFormat pattern filled with its arguments (taken as it is without arguments).
 */
package com.db.fxit.fxplusimpl.exception;

import java.text.MessageFormat;

import com.db.fxplus.exception.ExceptionType;

public class FormattedException extends Exception
{
    private final ExceptionType type;

    public FormattedException(ExceptionType type, String pattern, Object[] arguments)
    {
        super(arguments == null ? pattern : MessageFormat.format(pattern, arguments));
        this.type = type;
    }

    public ExceptionType getType()
    {
        return type;
    }
}
