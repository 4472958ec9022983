/*
 * Runs an Android service that owns an audio cache map and implements CacheStore by passing each
 * call through to that map, with fixed defaults once the map is null. Downloads, saving the map to
 * a file and loading it back are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through intents. Their results come back as broadcasts, caught by
 * three inner receivers registered in onCreate; these update item status and re-broadcast under
 * AudioCache actions. Status changes inside the map become STATUS_CHANGE broadcasts and also go to
 * an optional listener. Save and load each track one file name in flight, and onDestroy saves the
 * last loaded file before dropping the map.
 */
package com.dradario.waletpemikatmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Outside listener that receives every status change forwarded by the wrapper listener
     * installed on the map in onCreate and again after a load. When null, changes still go out as
     * STATUS_CHANGE broadcasts.
     */
    private CacheListener listener;

    /**
     * Name of the file whose load last completed. The loader receiver sets it, and onDestroy saves
     * the map back under it. It stays empty until a load succeeds, and startSaving ignores empty
     * names, so a service that never loaded never saves on destroy.
     */
    String loadedFileName = "";
    /**
     * File to load once the current save finishes. The saver receiver starts loading it after
     * SAVED, CANCELLED or ERROR and then clears it. startLoading and the LOADED branch also clear
     * it when they handle the same name.
     */
    String pendingFileName = "";

    /**
     * Name of the save in flight, or empty. startSaving refuses a second request with the same
     * name, so two SAVE_CACHE intents for the default file before SAVED arrives start only one
     * save. The saver receiver acts only on results carrying this name.
     */
    private String savingFileName;
    /**
     * Same role for loads: it blocks a duplicate startLoading for the same name and filters loader
     * results. It is reset to empty on LOADED, CANCELLED, ERROR and in onDestroy.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean saving;
    private boolean loading;

    /**
     * Replaced as a whole in three places: in onCreate when null or the EMPTY sentinel, by the
     * parcelled map on LOADED, and with null in onDestroy. That is why every pass-through method
     * checks for null first.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * service.
     */
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // Once onDestroy has nulled the map, reads return an empty item instead of throwing. The
        // other getters below follow the same pattern with "", NONE or false.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener li)
    {
        listener = li;
    }

    @Override
    public final void setPriority(String fromUri, int priority)
    {
        // Writes made after the map is gone are dropped without error. The same applies to every
        // setter below.
        if (cache != null)
        {
            cache.setPriority(fromUri, priority);
        }
    }

    @Override
    public final void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setTempPath(String fromUri, String tempPath)
    {
        if (cache != null)
        {
            cache.setTempPath(fromUri, tempPath);
        }
    }


    @Override
    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns false for a null map or a null or empty URI. It also returns false when a download
     * is needed but the network is down. It returns true once a download was queued or the file
     * was found in the cache. A download is needed if overwrite is set, the item is not cached, or
     * its file is missing on disk. For example, a cached item whose file was deleted gets fetched
     * again. The network is checked only on that branch, so cached files are served offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists())
            {
                if (!NetworkUtils.isAvailable())
                {
                    return false;
                }
                // QUEUED is set before the downloader starts. DOWNLOADING follows only when the
                // downloader's own DOWNLOADING broadcast reaches FileDownloaderReceiver.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory before the downloader writes into it. mkdirs returns
                // false if the directory already exists, so its result is not checked.
                new File(cache.getCachePath()).mkdirs();
                cache.setTempPath(fromUri, cache.getTempPath(fromUri));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.dradario.waletpemikatmp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.dradario.waletpemikatmp3.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dradario.waletpemikatmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
            }
            else
            {
                // The file is already on disk, so the item goes straight to READY. The
                // ALREADY_IN_CACHE broadcast carries the same FROM_URI, TO_PATH and AUTOPLAY
                // extras as the DOWNLOADED broadcast sent after a real download.
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
                alreadyInCacheIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", cache.getFilePath(fromUri));
                alreadyInCacheIntent.putExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", autoPlay);
                sendBroadcast(alreadyInCacheIntent);

                return true;
            }
            return true;
        }
        return false;
    }


    /**
     * Sends ERROR with an empty FILE extra. This form is used when no message or file name is
     * available.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    // The message is sent in the FILE extra
    private void broadcastError(String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILE", errorMessage);
        sendBroadcast(errorIntent);
    }

    /**
     * Unlike the one-argument form, this one puts the URI in FILE and the text in ERROR_MESSAGE.
     * Receivers can only tell the variants apart by whether ERROR_MESSAGE is present.
     */
    private void broadcastError(String fromUri, String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILE", fromUri);
        sendBroadcast(errorIntent);
    }


    /**
     * The status travels as its enum name string, for example "DOWNLOADED", not as a serialized
     * enum.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.dradario.waletpemikatmp3.extra.STATUS", status.name());
        statusIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILE", fromUri);
        sendBroadcast(statusIntent);
    }


    @Override
    public final boolean contains(String fromUri)
    {
        return cache != null && cache.contains(fromUri);
    }


    @Override
    public final boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }


    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri)
    {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }


    @Override
    public final String getFilePath(String fromUri)
    {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }


    @Override
    public final String getAlias(String fromUri)
    {
        return cache != null ? cache.getAlias(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a LocalBinder wrapping this instance, so they call CacheStore methods
        // on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        NetworkUtils.setContext(this);
        // Keeps a map that already holds data and replaces only a missing one or the shared EMPTY
        // sentinel. Writes therefore never reach the sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // Every status change in the map becomes a STATUS_CHANGE broadcast first and then, if a
        // listener is set, a direct callback.
        cache.setListener(new CacheListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
            {
                broadcastStatus(fromUri, status);
                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is registered at most once, guarded by its field, and onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dradario.waletpemikatmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the save tracking, so no stale name from
                // an earlier lifetime blocks a new save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it. Older versions use the two-argument overload, which takes no such
     * flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no downloader, saver or loader result can arrive
        // after the map is nulled below.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The final save must run before the map is nulled, because startSaving does nothing
        // without a map. savingFileName was just reset, so a save already running under the same
        // name does not block it. Its SAVED result is never received, since the saver receiver is
        // gone.
        startSaving(loadedFileName);
        if (cache != null)
        {
            // The listener is detached so that, after the service is destroyed, the map no longer
            // calls back into it.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // Dispatches on the action name. START and SET_ITEM only bring the service up, and unknown
        // actions fall through to the return.
        if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.START"))
        {
            // no work for this action
        }
        else if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // same default is used for loading below.
            filename = filename == null || filename.length() == 0 ? "com.dradario.waletpemikatmp3_cache.dat" : filename;
            startSaving(filename);
        }
        else if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
            // Falls back to the same default file name as SAVE_CACHE, so a save and a later load
            // without extras use one file.
            filename = filename == null || filename.length() == 0 ? "com.dradario.waletpemikatmp3_cache.dat" : filename;
            startLoading(filename);
        }
        else if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.SET_ITEM"))
        {
            // no work for this action
        }
        else if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.DOWNLOAD"))
        {
            // Missing OVERWRITE and AUTOPLAY extras default to false. A missing FROM_URI makes
            // download return false without doing anything.
            download(intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI"), intent.getBooleanExtra("com.dradario.waletpemikatmp3.extra.OVERWRITE", false), intent.getBooleanExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.dradario.waletpemikatmp3.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Sends the whole map as a parcel to AudioCacheSaver together with the target name. The cast
     * requires the map to be an AudioCacheMap. Null, empty and in-flight names are ignored, so no
     * request is queued.
     */
    final void startSaving(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
        {
            Intent saveCache = new Intent(this, AudioCacheSaver.class);
            saveCache.putExtra("com.dradario.waletpemikatmp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveCache.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saveCache);
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file. The map arrives later in the LOADED broadcast.
     * If the name equals the pending one, the pending entry is cleared so the saver receiver will
     * not start the same load again.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
        {
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loadCache);
            if (filename.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }


    /**
     * Returns false when there is no map, no URI, no network or no cached entry. Otherwise it
     * returns true, which means the request was taken, not that the file is gone. An empty stored
     * path counts as done and changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isAvailable() || !cache.isCached(fromUri))
        {
            return false;
        }
        final String toPath = cache.getFilePath(fromUri);
        if (toPath == null || toPath.length() <= 0)
        {
            return true;
        }
        if (new File(toPath).exists())
        {
            // The delete runs through FileDeleter, and the item is updated only in its callback.
            // On success the item becomes not downloaded and READY, and DELETED is broadcast. On
            // failure an error with the path-formatted message is broadcast. The callback reads
            // the cache field when it runs, so a map loaded in between gets the update.
            new FileDeleter(new FileDeleter.DeleteListener()
            {
                @Override
                public final void onResult(boolean success)
                {
                    if (success)
                    {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUri, toPath);
                    }
                    else
                    {
                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            }).execute(toPath);
        }
        else
        {
            // The file is already missing, so only the item state is reset. No DELETED broadcast
            // is sent on this path.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    private void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", toPath);
        sendBroadcast(deletedIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads. Receivers can tell them apart only by the
     * file name in FILENAME.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
        sendBroadcast(cancelledIntent);
    }


    /**
     * Maps FileDownloader broadcasts onto item state and AudioCache broadcasts. Any URI that is
     * null, empty or not in the current map is ignored, for example one removed or replaced by a
     * load while its download ran.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.TO_PATH");
                    // Setting the status triggers a STATUS_CHANGE broadcast through the map
                    // listener. The extra DOWNLOADING broadcast below adds the target path.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.dradario.waletpemikatmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to
                    // DOWNLOADED already sees the item marked as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.dradario.waletpemikatmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.dradario.waletpemikatmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // The error broadcast puts the message in FILE and leaves out the URI. The
                    // ERROR status change just above carries the URI.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastError(errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Acts only on results whose FILENAME matches savingFileName, so results for other names are
     * ignored. Each of the three outcomes clears the save tracking and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dradario.waletpemikatmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A failed save sends the plain error with an empty FILE, so the name of the
                    // failed file is not passed on.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for the name in loadingFileName. LOADED replaces the whole map with the
     * parcelled one from the intent, and the previous contents are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    // Recording the name here makes onDestroy save the loaded map back to the same
                    // file.
                    loadedFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dradario.waletpemikatmp3.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }
                    // The new map replaces the one that held the onCreate wrapper, so the wrapper
                    // is attached again. Without it, status changes of the loaded map would
                    // produce neither broadcasts nor listener callbacks.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.dradario.waletpemikatmp3.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.dradario.waletpemikatmp3.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    // Tracking is cleared only after the LOADED broadcast is sent, so a load of
                    // the same name requested before that point is still refused.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.dradario.waletpemikatmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    // A failed load keeps the current map unchanged and leaves loadedFileName as
                    // it was.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
