package com.zenmetro.lagubuatmaingame;

/**
 * Observer of the audio cache. A screen keeps a field of this type; nothing calls it.
 */
public interface CacheObserver {
}
