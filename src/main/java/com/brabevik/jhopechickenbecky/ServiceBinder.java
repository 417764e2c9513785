/*
 * Wraps a service in a Binder so clients in the same process can reach the instance through
 * serviceRef.
 */
package com.brabevik.jhopechickenbecky;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service, without keeping the service alive. */
public class ServiceBinder<S> extends Binder
{
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before using it.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
