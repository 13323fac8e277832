/*
 * Stand-in for the FX API's tenor: a mnemonic such as SPOT, O, T, SN, 1W, 3M, 1Y, IMM2, or an
 * explicit yyyy-MM-dd date.
 */
package ratesapi.fx.common;

import java.io.Serializable;

public final class Tenor implements Serializable
{
    public static final Tenor SPOT = new Tenor("SPOT");

    private final String mnemonic;

    private Tenor(String mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    public static Tenor valueOf(String mnemonic)
    {
        return mnemonic.equals(SPOT.mnemonic) ? SPOT : new Tenor(mnemonic);
    }

    public String getMnemonic()
    {
        return mnemonic;
    }

    public boolean isDate()
    {
        return mnemonic.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    public boolean equals(Object other)
    {
        return other instanceof Tenor && ((Tenor) other).mnemonic.equals(mnemonic);
    }

    public int hashCode()
    {
        return mnemonic.hashCode();
    }

    public String toString()
    {
        return mnemonic;
    }
}
