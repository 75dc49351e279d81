package com.vallanor.bestnasheed2020;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so a client in the same process gets the service.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
