/*
 * Single callback receiving a key together with its new CacheItem.CacheState.
 */
package com.miritix.alainmoloto;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
