/*
 * Stand-in for the price engine's cache: a number of slots, each a map of keys to values; every
 * put hands the key, the new value and the old one to the cache listeners, on the putting thread
 * (a put of several entries stores them all first).
 */
package com.db.reflex.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

import com.db.reflex.reflexIIutils.ConfigurationException;

public class Cache
{
    private final Map[] slots;
    private final List listeners = new ArrayList();

    public Cache(int slotCount) throws JMSException, NamingException, ConfigurationException
    {
        slots = new Map[slotCount];
        for (int i = 0; i < slotCount; i++)
        {
            slots[i] = new HashMap();
        }
    }

    public synchronized void addCacheListener(CacheListener listener)
    {
        listeners.add(listener);
    }

    protected void put(int slot, Object key, Object value)
    {
        Object old;
        CacheListener[] targets;
        synchronized (this)
        {
            old = slots[slot].put(key, value);
            targets = (CacheListener[]) listeners.toArray(new CacheListener[listeners.size()]);
        }
        for (int i = 0; i < targets.length; i++)
        {
            targets[i].onCacheUpdate(key, value, old);
        }
    }

    protected void putAll(int slot, Map entries)
    {
        Map old = new HashMap();
        CacheListener[] targets;
        synchronized (this)
        {
            for (Iterator keys = entries.keySet().iterator(); keys.hasNext();)
            {
                Object key = keys.next();
                old.put(key, slots[slot].put(key, entries.get(key)));
            }
            targets = (CacheListener[]) listeners.toArray(new CacheListener[listeners.size()]);
        }
        for (Iterator keys = entries.keySet().iterator(); keys.hasNext();)
        {
            Object key = keys.next();
            for (int i = 0; i < targets.length; i++)
            {
                targets[i].onCacheUpdate(key, entries.get(key), old.get(key));
            }
        }
    }

    protected synchronized Object get(int slot, Object key)
    {
        return slots[slot].get(key);
    }

    protected synchronized int size(int slot)
    {
        return slots[slot].size();
    }

    /** The keys of every slot. */
    public synchronized Set keySet()
    {
        Set keys = new HashSet();
        for (int i = 0; i < slots.length; i++)
        {
            keys.addAll(slots[i].keySet());
        }
        return keys;
    }
}
