/*
 * Carries the service object to the caller that bound it, unchanged, inside one process.
 */
package com.gardara.SoundsNature;

import android.os.Binder;

/**
 * Hands the bound service to the caller that bound it.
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
