/*
 * Reads a file from the app's private storage in 8 KB chunks and rebuilds an AudioCacheMap from
 * those bytes through a Parcel. It then broadcasts the map under LOADED, or sends ERROR if the
 * file can't be opened or read or its bytes don't parse. The bytes must be what AudioCacheSaver
 * writes: the map's writeToParcel output, marshalled unchanged. Both replies carry the FILENAME
 * that was asked for, so a receiver can match each reply to its request.
 */
package com.dradario.waletpemikatmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and hands it on in
 * the LOADED broadcast.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the data position at the end of the copied bytes, so it must be
            // rewound to 0 here, or createFromParcel would read nothing that was saved.
            parcel.setDataPosition(0);
            // Bytes that don't follow the map's layout can throw here, for instance from valueOf
            // on a status name that CacheStatus lacks; the RuntimeException branch of the catch
            // turns that into ERROR.
            resultIntent.putExtra("com.dradario.waletpemikatmp3.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            // The action is set only after the map is in the extras, so a LOADED broadcast never
            // goes out without its map.
            resultIntent.setAction("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.LOADED");
        }
        catch (IOException | RuntimeException e)
        {
            // A missing file, or one whose bytes are not a saved map.
            resultIntent.setAction("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            // The Parcel goes back to the pool on both paths, whether or not parsing succeeded.
            parcel.recycle();
        }
        sendBroadcast(resultIntent);
    }
}
