/*
 * Binder for binding within one process: the client casts the IBinder it receives and calls
 * getService to reach the service object directly.
 */
package com.talveno.fntsuna;

import android.os.Binder;

/**
 * Hands a local service to the client that binds to it.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
