package com.mivorio.dev230101.app214349;

import android.os.Binder;

/** The Binder a bound service returns from onBind; it hands the service out in-process. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
