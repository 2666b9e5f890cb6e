/*
 * Checks the two ServiceLoaders lookups. Each iterator yields exactly one service: a
 * CoroutineExceptionHandler keyed by CoroutineExceptionHandler.Key, and a MainDispatcherFactory
 * whose dispatcher runs a dispatched block on the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoadersTest {

    @Test
    public void yieldsOneExceptionHandlerAndAFactoryWhoseDispatcherRunsOnTheMainLooper() {
        Iterator<?> handlers = ServiceLoaders.loadExceptionHandlers();
        CoroutineExceptionHandler handler = (CoroutineExceptionHandler) handlers.next();
        assertSame(CoroutineExceptionHandler.Key, handler.getKey());
        assertFalse(handlers.hasNext());

        Iterator<?> factories = ServiceLoaders.loadDispatcherFactories();
        MainDispatcherFactory factory = (MainDispatcherFactory) factories.next();
        assertFalse(factories.hasNext());
        // The factory is given an empty list of other factories.
        MainCoroutineDispatcher main = factory.createDispatcher(Collections.<MainDispatcherFactory>emptyList());
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        // dispatch only queues the block, so ranOn stays unset until the main looper is idled on
        // the next line.
        main.dispatch(EmptyCoroutineContext.INSTANCE, () -> ranOn.set(Looper.myLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper(), ranOn.get());
    }
}
