/*
 * Turns the AudioCacheMap from the intent into bytes, using writeToParcel and Parcel.marshall, and
 * writes them to the named private file. MODE_PRIVATE replaces any earlier content. It then
 * broadcasts SAVED, or ERROR if opening or writing fails, with FILENAME in both cases;
 * AudioCacheLoader reads the file back.
 */
package com.dradario.waletpemikatmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as the bytes of its Parcel, to the app's private file FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.dradario.waletpemikatmp3.extra.AUDIO_CACHE");
        // Starts as SAVED and changes only in the catch.
        String action = "com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            // The map is serialised only after the file has opened, so a file that can't be opened
            // gives ERROR without any parcelling.
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        }
        catch (IOException e)
        {
            action = "com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.ERROR";
        }
        finally
        {
            // Released on both paths.
            parcel.recycle();
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
