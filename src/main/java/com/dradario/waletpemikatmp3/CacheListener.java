/*
 * Called by AudioCacheMap.setStatus with the URI and its new status, only when the status actually
 * changes.
 */
package com.dradario.waletpemikatmp3;

public interface CacheListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
