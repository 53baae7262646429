package com.mivorio.dev587431.app639036;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Hands a bound client the local service instance: ((ServiceBinder) binder).service.get(). */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
