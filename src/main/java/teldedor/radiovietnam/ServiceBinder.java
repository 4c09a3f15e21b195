package teldedor.radiovietnam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to the screens that bind to them. The screens read the
 * service back with serviceRef.get(), which yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
