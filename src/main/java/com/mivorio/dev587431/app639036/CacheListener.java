package com.mivorio.dev587431.app639036;

/** Told when a cache record changes its status. */
public interface CacheListener {

    void onStatusChanged(String uri, CacheItem.CacheState state);
}
