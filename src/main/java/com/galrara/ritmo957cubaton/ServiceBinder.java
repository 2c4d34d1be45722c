package com.galrara.ritmo957cubaton;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: a weak reference to the service
 * itself, so a bound activity calls the service directly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
