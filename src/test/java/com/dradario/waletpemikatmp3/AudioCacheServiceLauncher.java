package com.dradario.waletpemikatmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: runs AudioCacheService under Robolectric, which stands in for the device, e.g.
 * mvn -q test -Dtest=AudioCacheServiceLauncher -Dlaunch="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE"
 * Robolectric only records the services that the app starts; runUntilIdle() plays the device's
 * part, and the tests use it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceLauncher
{
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> running = new ArrayList<>();
    /**
     * The number of AsyncTasks started but not finished. runUntilIdle stays busy while it is above
     * zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private ServiceController<AudioCacheService> controller;
    private int startId;

    /**
     * Creates AudioCacheService and binds to it as a client does, through its LocalBinder.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bind()
    {
        // AsyncTasks still run on threads of their own; this only counts them, so runUntilIdle() can
        // wait.
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            // Incremented before the thread starts, so runUntilIdle never sees zero between submit
            // and start.
            runningTasks.incrementAndGet();
            new Thread(() ->
            {
                try
                {
                    task.run();
                }
                finally
                {
                    runningTasks.decrementAndGet();
                }
            }).start();
        });
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Calls onBind directly. The cast holds only while AudioCacheService returns a LocalBinder
        // of itself.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Starts AudioCacheService with the action NAME; the value goes into FROM_URI for DOWNLOAD and
     * DELETE, into FILENAME for the others.
     */
    void send(String name, String value)
    {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.dradario.waletpemikatmp3.AudioCache.action." + name);
        if (value != null)
        {
            // Every name starting with "D" (DOWNLOAD, DELETE) gets FROM_URI.
            intent.putExtra(name.startsWith("D") ? "com.dradario.waletpemikatmp3.extra.FROM_URI" : "com.dradario.waletpemikatmp3.extra.FILENAME", value);
        }
        app.startService(intent);
        // Waits here, so the caller can assert on the results right away.
        runUntilIdle();
    }

    void destroy()
    {
        controller.destroy();
        runUntilIdle();
    }

    /**
     * Creates and starts each service that the app started, and idles the main looper until their
     * work and the AsyncTasks are done, for 20 s at the most.
     */
    void runUntilIdle()
    {
        // After 20 s it returns without failing. A test that overruns then fails on its assertions
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end)
        {
            // Recomputed each pass; a running service or a newly started one sets it again below.
            busy = runningTasks.get() > 0;
            for (ServiceController<?> service : new ArrayList<>(running))
            {
                // An IntentService stops itself when its queue is empty. Only then is it destroyed
                // and dropped.
                if (shadowOf(service.get()).isStoppedBySelf())
                {
                    service.destroy();
                    running.remove(service);
                }
                else
                {
                    busy = true;
                }
            }
            // Runs what was posted to the main thread, such as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            // Each started service marks the pass busy, so at least one more pass follows to watch
            // it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
            {
                if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                {
                    // AudioCacheService starts go to the controller from bind(), so the bound
                    // instance keeps its state. Each start gets a new startId.
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
                else
                {
                    // Any other service is a new instance per start, tracked until it stops
                    // itself.
                    running.add(Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, ++startId));
                }
            }
            if (busy)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // Keeps the interrupt flag set and stops waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The broadcasts sent so far with the action com.dradario.waletpemikatmp3.ACTION, in order.
     */
    List<Intent> sent(String action)
    {
        List<Intent> found = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
        {
            // Example: sent("AudioCache.broadcast.ERROR") matches
            // "com.dradario.waletpemikatmp3.AudioCache.broadcast.ERROR".
            if (broadcast.getAction().equals("com.dradario.waletpemikatmp3." + action))
            {
                found.add(broadcast);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent)
    {
        try
        {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void launch()
    {
        AudioCacheService service = bind();
        Set<String> uris = new LinkedHashSet<>();
        // Steps are whitespace-separated, NAME or NAME=VALUE. An empty property gives one empty
        // step, skipped below.
        for (String step : System.getProperty("launch", "").trim().split("\\s+"))
        {
            if (step.isEmpty())
            {
                continue;
            }
            // The limit 2 keeps any '=' in a URI's query inside the value.
            String[] nameValue = step.split("=", 2);
            String value = nameValue.length > 1 ? nameValue[1] : null;
            if (value != null && nameValue[0].startsWith("D"))
            {
                uris.add(value);
            }
            send(nameValue[0], value);
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
        {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras != null ? extras.keySet() : new LinkedHashSet<String>())
            {
                // Prints each extra under the last segment of its key, e.g. FROM_URI for
                // ...extra.FROM_URI.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        // Each URI once, in the order first given.
        for (String uri : uris)
        {
            System.out.println(uri + ": " + service.getStatus(uri) + ", cached " + service.isCached(uri) + ", " + service.getFilePath(uri));
        }
        destroy();
    }
}
