/*
 * Stand-in for the price engine's ladder group: a named spread ladder of a pair and its active
 * sub-ladder.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class LadderGroup implements Serializable
{
    private final String name;
    private final SubLadder activeSubLadder;

    public LadderGroup(String name, SubLadder activeSubLadder)
    {
        this.name = name;
        this.activeSubLadder = activeSubLadder;
    }

    public String getName()
    {
        return name;
    }

    public SubLadder getActiveSubLadder()
    {
        return activeSubLadder;
    }
}
