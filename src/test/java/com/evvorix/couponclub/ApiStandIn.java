package com.evvorix.couponclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.evvorix.stdlib.Config;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Starts the API stand-in with the shipped seed on the port that the app's settings name, and
 * waits for what Volley delivers on the main looper.
 */
public class ApiStandIn {

    public static ApiServer start() throws Exception {
        Config config = Config.getInstance(RuntimeEnvironment.getApplication());
        int port = Uri.parse(String.format(config.API_URL(), config.API_VERSION())).getPort();
        return ApiServer.start(port, "stubs/api/seed.json");
    }

    /** Runs the main looper until condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and its clock, 10 ms a round, until condition holds, failing after ten seconds. */
    public static void runClockUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
