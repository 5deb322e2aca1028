/*
 * Lets a client in the same process reach the service object directly: the service passes itself
 * in, and getService returns that same reference.
 */
package com.GalviTra.music;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
