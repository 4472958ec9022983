/*
 * Answers whether the device has a connected active network, using a Context stored once in a
 * static field; setContext must be called before isAvailable.
 */
package com.dradario.waletpemikatmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    private static Context context;

    private NetworkUtils()
    {
    }

    /**
     * Keeps the application Context that isAvailable asks for the network state.
     */
    static void setContext(Context ctx)
    {
        // Keeping the application Context means the static field never holds a shorter-lived
        // Context.
        context = ctx.getApplicationContext();
    }

    public static boolean isAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }
}
