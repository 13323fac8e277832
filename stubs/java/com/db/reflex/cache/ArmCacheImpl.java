/*
 * Stand-in for the price engine's own ARM cache; the project names only its class, as the logger
 * category of its own ARM cache.
 */
package com.db.reflex.cache;

public class ArmCacheImpl
{
}
