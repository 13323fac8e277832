/*
 * Stand-in for the price engine's cross dependencies: for each pair, the crosses and reciprocals
 * calculated from it; with transitive, also those calculated from these. Rebuilt on every spot
 * admin config update.
 */
package com.db.reflex.cache;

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
        rebuild();
        configs.addCacheListener(new CacheListener()
        {
            public void onCacheUpdate(Object key, Object value, Object oldValue)
            {
                rebuild();
            }
        });
    }

    /** The pairs calculated from a pair, in code order. */
    public String[] getDependents(String ccyPair)
    {
        Set dependents = (Set) get(0, ccyPair);
        return dependents == null ? new String[0] : (String[]) dependents.toArray(new String[dependents.size()]);
    }

    private void rebuild()
    {
        Set pairs = ((Cache) configs).keySet();
        for (Iterator it = pairs.iterator(); it.hasNext();)
        {
            String pair = (String) it.next();
            Set dependents = new TreeSet();
            addDependents(pair, pairs, dependents);
            put(0, pair, dependents);
        }
    }

    private void addDependents(String pair, Set pairs, Set dependents)
    {
        for (Iterator it = pairs.iterator(); it.hasNext();)
        {
            CcyConfig config = configs.getCcyConfig((String) it.next());
            boolean calculatedFrom = config.getSource().equalsIgnoreCase("Cross")
                ? config.getCrossConfig().getCcyPair1().equals(pair) || config.getCrossConfig().getCcyPair2().equals(pair)
                : config.getSource().equalsIgnoreCase("Reciprocal")
                    && (config.getCcyPair().substring(3) + config.getCcyPair().substring(0, 3)).equals(pair);
            if (calculatedFrom && dependents.add(config.getCcyPair()) && transitive)
            {
                addDependents(config.getCcyPair(), pairs, dependents);
            }
        }
    }
}
