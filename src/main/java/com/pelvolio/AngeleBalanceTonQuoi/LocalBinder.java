/*
 * Holds the service only weakly, so the binder never keeps it alive and a client must check get()
 * for null.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by this process's own services; a bound client reads the service from it.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
