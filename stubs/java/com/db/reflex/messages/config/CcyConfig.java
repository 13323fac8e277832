/*
 * Stand-in for the price engine's spot admin config of a currency pair: where its price comes from
 * (Direct, Cross with its cross config, or Reciprocal), whether it deals, its owner, value date,
 * manual shade, tick size and display decimals, its named spread ladders, and the id of the config
 * change it came with.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class CcyConfig implements Serializable
{
    private final String ccyPair;
    private final String source;
    private final CrossConfig crossConfig;
    private final boolean manualTradeable;
    private final String owner;
    private final String valueDate;
    private final double manualShade;
    private final double ticksize;
    private final int displayDecimals;
    private final LadderGroup[] ladders;
    private long configChangeID;

    public CcyConfig(String ccyPair, String source, CrossConfig crossConfig, boolean manualTradeable, String owner,
                     String valueDate, double manualShade, double ticksize, int displayDecimals, LadderGroup[] ladders)
    {
        this.ccyPair = ccyPair;
        this.source = source;
        this.crossConfig = crossConfig;
        this.manualTradeable = manualTradeable;
        this.owner = owner;
        this.valueDate = valueDate;
        this.manualShade = manualShade;
        this.ticksize = ticksize;
        this.displayDecimals = displayDecimals;
        this.ladders = ladders;
    }

    public String getCcyPair()
    {
        return ccyPair;
    }

    public synchronized long getConfigChangeID()
    {
        return configChangeID;
    }

    public synchronized void setConfigChangeID(long configChangeID)
    {
        this.configChangeID = configChangeID;
    }

    public String getSource()
    {
        return source;
    }

    /** True for pairs calculated from others (crosses and reciprocals). */
    public boolean isCalculated()
    {
        return !source.equalsIgnoreCase("Direct");
    }

    public boolean getManualTradeable()
    {
        return manualTradeable;
    }

    /** The legs of a cross; null for other pairs. */
    public CrossConfig getCrossConfig()
    {
        return crossConfig;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getValueDate()
    {
        return valueDate;
    }

    public double getManualShade()
    {
        return manualShade;
    }

    public double getTicksize()
    {
        return ticksize;
    }

    public int getDispayDecimals()
    {
        return displayDecimals;
    }

    public LadderGroup[] getLadders()
    {
        return ladders;
    }

    /** The ladder of that name; null when the pair has none. */
    public LadderGroup getLadder(String name)
    {
        for (int i = 0; i < ladders.length; i++)
        {
            if (ladders[i].getName().equals(name))
            {
                return ladders[i];
            }
        }
        return null;
    }
}
