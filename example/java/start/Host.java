package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

import device.AndroidSystem;
import device.AvcDecoder;
import server.ReplacementServer;

/**
 * What the examples share: Robolectric as Android's host, a device with the replacement server
 * for the video service, an app's activity, and time that passes as it does for an app.
 */
final class Host {
    private Host() {
    }

    /**
     * Runs the example's one method under Robolectric, which loads it in its own class loader; the
     * command line reaches it as a system property.
     */
    static void run(Class<?> example, String[] args) {
        // Robolectric loads the example in its own class loader, so the arguments travel as one
        // newline-joined system property. An argument that contains a newline comes back as two
        // arguments.
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(example);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when no test failed. Exiting also ends any threads that are
        // still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String[] args() {
        return System.getProperty("example.args").split("\n");
    }

    /** Starts the replacement server and the device, as an app's process finds them, and an activity of the app. */
    static FragmentActivity start(Application app) throws Exception {
        ReplacementServer.start();
        AvcDecoder.install();
        AndroidSystem.connect(app);
        // WorkManager is set up here with the app's package as its default process name.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Lets time pass, the app's main thread and started services running, until the condition holds or timeoutMs has passed. */
    static boolean runUntil(Application app, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout is wall-clock time. Each round moves the main looper's clock 20 ms, so
        // looper time runs ahead of the wall clock.
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition that already holds returns true at once, without running anything.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Robolectric's main looper runs queued work only when it is idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AndroidSystem.deliverStartedServices(app);
            // The short sleep lets background threads make progress between rounds.
            Thread.sleep(2);
        }
        return true;
    }
}
