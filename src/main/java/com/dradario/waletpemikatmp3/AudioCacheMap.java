/*
 * Keeps the cache's records in memory, keyed by the source URI string, and serves them through
 * CacheStore. Setters go through itemFor, which creates a record on first use with an alias and
 * file path derived from the URI. Getters never add records; for an unknown URI they fall back to
 * a blank CacheItem or to derived paths. Only real status changes go to the single registered
 * CacheListener. The map writes itself to a Parcel as a count followed by one record per entry,
 * and AudioCacheSaver and AudioCacheLoader move those bytes to and from a file; the listener is
 * not written.
 */
package com.dradario.waletpemikatmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's records, one CacheItem a URI. A setter adds the item when its URI is new.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * A single shared instance; it is an ordinary map, so any item set on it is seen by every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: key, alias, file path, temp
     * path, priority, status name, and the downloaded flag as an int. A change to either method
     * must be matched in the other. The listener stays null, so a loaded map reports nothing until
     * setListener is called.
     */
    private AudioCacheMap(Parcel in)
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String fromUri = in.readString();
            CacheItem item = new CacheItem(in.readString(), in.readString());
            item.tempPath = in.readString();
            item.priority = in.readInt();
            // The status is stored by name, so reordering the enum constants keeps saved files
            // readable, but renaming a constant makes valueOf throw for files that hold the old
            // name.
            item.status = CacheItem.CacheStatus.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            items.put(fromUri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count comes first so the reader knows how many records follow; an empty map writes
        // only 0. HashMap order varies between runs, which doesn't matter because the reader keys
        // each record by its URI.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.alias);
            out.writeString(item.filePath);
            out.writeString(item.tempPath);
            out.writeInt(item.priority);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    private CacheItem itemFor(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem(getAlias(fromUri), getFilePath(fromUri));
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        // Returns the live record, so the caller sees later changes. An unknown URI gets a new
        // blank item on every call: status NONE, priority 0, not downloaded, and never stored.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath()
    {
        // Recomputed on each call from the external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "com.dradario.waletpemikatmp3").getPath();
    }

    @Override
    public void setListener(CacheListener li)
    {
        listener = li;
    }

    @Override
    public void setPriority(String fromUri, int priority)
    {
        itemFor(fromUri).priority = priority;
    }

    @Override
    public void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status)
    {
        // Priority is set before status, so a listener called by setStatus already sees the new
        // priority.
        setPriority(fromUri, priority);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        CacheItem item = itemFor(fromUri);
        // Setting the same status again changes nothing and calls no listener. The record is still
        // created, though, so setStatus(newUri, NONE) adds it silently.
        if (item.status != status)
        {
            item.status = status;
            if (listener != null)
            {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setTempPath(String fromUri, String tempPath)
    {
        itemFor(fromUri).tempPath = tempPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded)
    {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        // Reads the downloaded flag, not the status, and is false for a URI with no record.
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        // Once a record exists, its stored path wins, so a loaded map keeps the paths it was saved
        // with even if getCachePath has changed since.
        return contains(fromUri) ? items.get(fromUri).filePath : new File(getCachePath(), getAlias(fromUri)).getPath();
    }

    /**
     * The URI, percent-encoded, so that each URI has a file name of its own.
     */
    @Override
    public String getAlias(String fromUri)
    {
        return contains(fromUri) ? items.get(fromUri).alias : Uri.encode(fromUri);
    }

    @Override
    public String getTempPath(String fromUri)
    {
        // Always derived from the file path, never taken from the stored tempPath field.
        return getFilePath(fromUri) + ".tmp";
    }
}
