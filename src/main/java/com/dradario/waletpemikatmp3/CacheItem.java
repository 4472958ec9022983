/*
 * The fields are package-private so AudioCacheMap can set them directly, while other code reads
 * them through the final getters. A new item starts with status NONE, priority 0, an empty temp
 * path and downloaded false.
 */
package com.dradario.waletpemikatmp3;

/**
 * What the cache records for one URI.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String alias;
    String filePath;
    String tempPath = "";
    int priority;
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;

    CacheItem(String alias, String filePath)
    {
        this.alias = alias;
        this.filePath = filePath;
    }

    /**
     * AudioCacheMap returns this for URIs it doesn't hold; each call makes a fresh item that no
     * map stores, so changing it affects nothing.
     */
    public static CacheItem empty()
    {
        return new CacheItem("", "");
    }

    public final String getAlias()
    {
        return alias;
    }

    public final String getFilePath()
    {
        return filePath;
    }

    public final String getTempPath()
    {
        return tempPath;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final CacheStatus getStatus()
    {
        return status;
    }

    public final boolean isDownloaded()
    {
        return downloaded;
    }
}
