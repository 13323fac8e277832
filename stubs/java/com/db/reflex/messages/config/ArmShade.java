/*
 * Stand-in for the price engine's ARM shade message: the automated risk manager's shade of a pair's
 * price and the pair's odd pip.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class ArmShade implements Serializable
{
    private final String ccyPair;
    private final double shade;
    private final int oddPip;

    public ArmShade(String ccyPair, double shade, int oddPip)
    {
        this.ccyPair = ccyPair;
        this.shade = shade;
        this.oddPip = oddPip;
    }

    public String getCcyPair()
    {
        return ccyPair;
    }

    public double getShade()
    {
        return shade;
    }

    public int getOddPip()
    {
        return oddPip;
    }

    public String toString()
    {
        return "ArmShade[" + ccyPair + " " + shade + " " + oddPip + "]";
    }
}
