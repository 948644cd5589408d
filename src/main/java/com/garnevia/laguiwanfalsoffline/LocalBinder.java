package com.garnevia.laguiwanfalsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound client unwraps to reach the service in its own process. The reference is
 * weak, so a client that outlives the service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
