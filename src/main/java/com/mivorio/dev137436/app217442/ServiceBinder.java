package com.mivorio.dev137436.app217442;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound page the service itself.
 * get() can return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service alive.
        serviceRef = new WeakReference<T>(service);
    }
}
