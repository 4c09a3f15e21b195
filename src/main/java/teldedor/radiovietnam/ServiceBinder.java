/*
 * Wraps a service in a Binder so that clients bound in the same process can reach the service
 * object.
 */
package teldedor.radiovietnam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound screen the service itself.
 * The reference is weak, so a binder kept by a client does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
