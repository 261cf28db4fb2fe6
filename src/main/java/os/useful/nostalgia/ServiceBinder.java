/*
 * Wraps a service in a Binder; a bound client casts it and reaches the instance through
 * serviceRef.
 */
package os.useful.nostalgia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services hand out: it holds a weak reference to its service, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<S extends Service> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
