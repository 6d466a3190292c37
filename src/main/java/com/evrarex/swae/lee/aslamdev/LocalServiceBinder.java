package com.evrarex.swae.lee.aslamdev;

import android.os.Binder;

/**
 * The binder of a service that runs in the client's own process: it hands the service itself back.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
