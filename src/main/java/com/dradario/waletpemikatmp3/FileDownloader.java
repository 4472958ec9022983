/*
 * Fetches one URL over HttpURLConnection into a local file on the IntentService worker thread, one
 * request at a time. It first broadcasts DOWNLOADING. It refuses HTTP error codes and content
 * types on the UNACCEPTABLE_MIME_TYPES list, streams the body to TO_PATH, and broadcasts
 * DOWNLOADED with AUTOPLAY passed through. Any IOException, including a malformed URL, deletes the
 * file and broadcasts ERROR with the exception text. The connection is released in every case.
 */
package com.dradario.waletpemikatmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its own thread and reports through FileDownloader
 * broadcasts. A failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.TO_PATH");
        // Optional; when it is null, no Accept header is sent.
        String accept = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dradario.waletpemikatmp3.extra.UNACCEPTABLE_MIME_TYPES");

        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", toPath);
        // Sent before any connection is made, so DOWNLOADING comes before DOWNLOADED or ERROR even
        // when connecting fails at once.
        sendBroadcast(downloadingIntent);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Status 400 and above, such as a 404 for a missing file, becomes an IOException so
            // the catch handles it like any other failure, before anything is written.
            if (code >= 400)
            {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before ';' is compared, trimmed and lower-cased; "text/html;
            // charset=utf-8" is checked as "text/html". List entries therefore match only if they
            // are lower-case and carry no parameters. A null type or a null list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // The file is opened only after both checks pass.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", toPath);
            // Copies the caller's AUTOPLAY flag, defaulting to false.
            downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", intent.getBooleanExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", false));
            sendBroadcast(downloadedIntent);
        }
        catch (IOException e)
        {
            // Removes whatever is at TO_PATH, whether a partial write or an earlier copy, so no
            // file is left after any failure.
            file.delete();
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
            errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(errorIntent);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
