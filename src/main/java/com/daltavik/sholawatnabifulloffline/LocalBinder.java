/*
 * Lets a client bound in the same process reach the service object through a weak reference.
 */
package com.daltavik.sholawatnabifulloffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a client that
 * outlives the service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() gives null once the service has been garbage-collected.
     */
    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
