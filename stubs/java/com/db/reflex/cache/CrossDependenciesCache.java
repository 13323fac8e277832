/*
 * Stand-in for the price engine's cross dependencies: for each pair, the crosses and reciprocals
 * calculated from it; with transitive, also those calculated from these. Built from the spot
 * admin config, which does not change while the engine runs.
 */
package com.db.reflex.cache;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import com.db.reflex.messages.config.CcyConfig;

public class CrossDependenciesCache extends Cache
{
    private final SpotAdminConfigCache configs;
    private final boolean transitive;

    public CrossDependenciesCache(SpotAdminConfigCache configs, boolean transitive) throws Exception
    {
        super(1);
        this.configs = configs;
        this.transitive = transitive;
        Set pairs = ((Cache) configs).keySet();
        for (Iterator it = pairs.iterator(); it.hasNext();)
        {
            String pair = (String) it.next();
            Set dependents = new TreeSet();
            addDependents(pair, pairs, dependents);
            put(0, pair, dependents);
        }
    }

    /** The pairs a Cross or Reciprocal pair is calculated from; none for a Direct pair. */
    public static String[] legsOf(CcyConfig config)
    {
        String pair = config.getCcyPair();
        if (config.getSource().equalsIgnoreCase("Cross"))
        {
            return new String[] {config.getCrossConfig().getCcyPair1(), config.getCrossConfig().getCcyPair2()};
        }
        return config.getSource().equalsIgnoreCase("Reciprocal")
            ? new String[] {pair.substring(3) + pair.substring(0, 3)} : new String[0];
    }

    /** The pairs calculated from a pair, in code order. */
    public String[] getDependents(String ccyPair)
    {
        Set dependents = (Set) get(0, ccyPair);
        return dependents == null ? new String[0] : (String[]) dependents.toArray(new String[dependents.size()]);
    }

    private void addDependents(String pair, Set pairs, Set dependents)
    {
        for (Iterator it = pairs.iterator(); it.hasNext();)
        {
            CcyConfig config = configs.getCcyConfig((String) it.next());
            if (Arrays.asList(legsOf(config)).contains(pair) && dependents.add(config.getCcyPair()) && transitive)
            {
                addDependents(config.getCcyPair(), pairs, dependents);
            }
        }
    }
}
