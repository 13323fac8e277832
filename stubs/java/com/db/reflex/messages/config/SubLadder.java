/*
 * Stand-in for the price engine's sub-ladder: one set of rungs of a ladder group.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class SubLadder implements Serializable
{
    private final String groupName;
    private final String subName;
    private final boolean active;
    private final boolean alwaysTradeable;
    private final LadderRung[] rungs;

    public SubLadder(String groupName, String subName, boolean active, boolean alwaysTradeable, LadderRung[] rungs)
    {
        this.groupName = groupName;
        this.subName = subName;
        this.active = active;
        this.alwaysTradeable = alwaysTradeable;
        this.rungs = rungs;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getSubName()
    {
        return subName;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isAlwaysTradeable()
    {
        return alwaysTradeable;
    }

    public LadderRung[] getRungs()
    {
        return rungs;
    }
}
