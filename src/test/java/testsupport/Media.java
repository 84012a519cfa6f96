package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import device.AvcDecoder;
import device.WidevineDevice;
import server.ReplacementServer;

/** What a playback test needs: the replacement server, a decoder, and time that passes. */
public final class Media {
    private Media() {
    }

    /** Starts the server and gives the device an H.264 decoder that passes samples through. */
    public static void setUp() throws Exception {
        ReplacementServer.start();
        WidevineDevice.reset();
        AvcDecoder.install();
    }

    /** Lets the main looper and the clock run until the condition holds, at most timeoutMs of real time. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        runUntil(condition, timeoutMs, 20);
    }

    /**
     * The same, with the clock moving stepMs a step: a step near the real time a step takes keeps
     * playback at about real speed, for what network round trips must overtake.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMs, long stepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition that already holds returns at once, before the clock moves at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // The sleep gives other threads, such as the server's, real time between steps; with
            // 20 ms steps and 2 ms sleeps, the clock can run up to ten times real speed.
            Thread.sleep(2);
        }
    }
}
