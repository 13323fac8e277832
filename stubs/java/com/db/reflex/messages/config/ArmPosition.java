/*
 * Stand-in for the price engine's ARM position message: the automated risk manager's position in a
 * currency.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class ArmPosition implements Serializable
{
    private final String ccy;

    public ArmPosition(String ccy)
    {
        this.ccy = ccy;
    }

    public String getCcy()
    {
        return ccy;
    }
}
