/*
 * Checks, under Robolectric's main looper, the shared main dispatcher used by coroutines. The
 * plain dispatcher posts its block, which then runs only once the looper is idled. The immediate
 * form runs in place when already on the main looper.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDispatcherTest {

    @Test
    public void postedBlockRunsOnMainLooper() {
        AtomicInteger runs = new AtomicInteger();
        // The block also asserts that it runs on the main looper.
        MainHandlers.mainDispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            runs.incrementAndGet();
        });
        // Nothing has run yet, because dispatch only posts the block to the main looper.
        assertEquals(0, runs.get());
        // Idling runs the tasks queued on the main looper, so the posted block runs exactly once
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
    }

    @Test
    public void immediateDispatchesOnlyOffTheMainLooper() {
        // Tests run on the main looper, so the immediate form runs in place and the plain one posts.
        assertFalse(MainHandlers.mainDispatcher.getImmediate().isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        // The plain dispatcher asks for a dispatch even on the main looper, which is why the first
        // test's block has to wait for the idle.
        assertTrue(MainHandlers.mainDispatcher.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
    }
}
