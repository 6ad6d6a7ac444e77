package com.bravinia.cookista.A;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts and stops the stand-in site (stubs/SiteServer.java) as a child process, and waits for
 * what the app's own threads post to the UI thread.
 */
final class Site {

    private static Process server;

    static void start() throws Exception {
        // Runs SiteServer as a single source file on this JDK, from the project folder.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteServer.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        StringBuilder seen = new StringBuilder();
        String line;
        // Stderr is merged in, so if the process ends before "ready", the exception shows what it
        // printed.
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            seen.append(line).append('\n');
        }
        if (line == null) {
            throw new IllegalStateException("The stand-in site did not start:\n" + seen);
        }
    }

    static void stop() throws InterruptedException {
        server.destroy();
        // Waits for exit so the ports are free before the next start.
        server.waitFor();
    }

    /** Runs the main looper (Picasso delivers only when its clock moves) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the looper's clock by 100 ms, running what is due. The sleep gives
            // background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
