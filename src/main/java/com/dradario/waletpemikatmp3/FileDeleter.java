package com.dradario.waletpemikatmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on it whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // With &= every path is still tried after a failure. The result is false if any delete
            // fails, including for a file already gone, and true for no paths.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, so the listener may touch UI state.
        listener.onResult(success);
    }
}
