/*
 * Generic Binder that stores only a weak reference, so a client reads serviceReference.get() and
 * must handle null once the service has been collected.
 */
package com.miritix.alainmoloto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds a weak reference to its service, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
