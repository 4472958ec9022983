package com.dradario.waletpemikatmp3;

import android.os.Binder;

/**
 * Hands the bound service to a client in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        // Returns the very instance given, so this works only for a client in the same process.
        return service;
    }
}
