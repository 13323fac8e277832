/*
 * Stand-in for the platform's service registry: a name to object map with aliases. The FX API
 * session registers its services here at connect.
 */
package com.db.tradingplus.common.system;

import java.util.HashMap;
import java.util.Map;

public class Registry
{
    private static final Registry INSTANCE = new Registry();

    private final Map objects = new HashMap();
    private final Map aliases = new HashMap();

    public static Registry getInstance()
    {
        return INSTANCE;
    }

    public synchronized void register(String name, Object object)
    {
        objects.put(name, object);
    }

    /**
     * From now on, looking up name gives what is registered under target.
     */
    public synchronized void alias(String name, String target)
    {
        aliases.put(name, target);
    }

    public synchronized Object lookup(String name)
    {
        String target = (String) aliases.get(name);
        return target != null ? lookup(target) : objects.get(name);
    }
}
