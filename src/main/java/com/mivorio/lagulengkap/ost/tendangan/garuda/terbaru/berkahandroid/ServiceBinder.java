/*
 * Hands a bound client the service through a weak reference, so the binder never keeps the service
 * alive; a client must treat a null from get() as a service that is gone.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. A bound client reads the
 * service instance back through serviceReference and calls it directly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
