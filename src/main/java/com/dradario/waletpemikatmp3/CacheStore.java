/*
 * Operations on the cache's per-URI records, each keyed by the source URI string. AudioCacheMap
 * implements them, and the tests call the same methods on AudioCacheService. Setters may create a
 * record, while getters answer for unknown URIs without adding one.
 */
package com.dradario.waletpemikatmp3;

public interface CacheStore
{
    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener li);

    void setPriority(String fromUri, int priority);

    void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setTempPath(String fromUri, String tempPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getAlias(String fromUri);

    String getTempPath(String fromUri);
}
