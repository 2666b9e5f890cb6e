/*
 * Supplies fixed, single-element iterators of coroutine service implementations (one Android
 * exception pre-handler and one Android main dispatcher factory) instead of discovering them at
 * runtime. Each call builds a fresh instance and converts any construction failure into
 * ServiceConfigurationError, the error type ServiceLoader lookups throw.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

// Fixed service lists used in place of ServiceLoader lookups.
public final class ServiceLoaders {
    /**
     * Returns a raw Iterator over exactly one handler.
     */
    public static Iterator loadExceptionHandlers() {
        try {
            CoroutineExceptionHandler[] handlers = {new AndroidExceptionPreHandler()};
            return Arrays.asList(handlers).iterator();
        } catch (Throwable e) {
            // Keeps the original throwable as the cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    /**
     * Uses the same pattern as loadExceptionHandlers, yielding exactly one main dispatcher factory
     * per call.
     */
    public static Iterator loadDispatcherFactories() {
        try {
            MainDispatcherFactory[] factories = {new AndroidDispatcherFactory()};
            return Arrays.asList(factories).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
