package com.gardalio.webtic2;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in servers of stubs/server in their own process (once), resets their state, and waits
 *  for the app's background calls. */
public final class StubServers {
    /**
     * Kept only so the process can be destroyed when the JVM exits.
     */
    private static Process started;

    public static void start() throws Exception {
        // If a server already answers, it is reused and only reset.
        if (!ping()) {
            // Runs in the same Java and classpath as the tests. The control host's address is
            // resolved here and passed down.
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dstub.address=" + InetAddress.getByName("stub.control.example").getHostAddress(),
                    "-cp", System.getProperty("java.class.path"), "stubserver.StubServer", "target/stub.jks", "stubs/server/data.json");
            pb.redirectErrorStream(true).redirectOutput(new File("target/stubserver.log"));
            started = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
            // Waits up to 200 × 100 ms = 20 s. If the server never answers, the reset below
            // throws.
            for (int i = 0; i < 200 && !ping(); i++) Thread.sleep(100);
        }
        // Runs on every call, whether the server was started now or reused.
        control("reset");
    }

    /** A call that only tests make: stub.control.example/__stub/NAME. */
    public static String control(String name) throws Exception {
        // On a 4xx or 5xx status, getInputStream throws, so callers see any error answer as an
        // exception.
        HttpURLConnection c = (HttpURLConnection) new URL("http://stub.control.example/__stub/" + name).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Any failure, whether refused connection or error status, counts as down.
     */
    private static boolean ping() {
        try {
            control("ping");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds (the app's calls run on background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle() runs only what is due now; the looper's clock does not move, so delayed posts
            // stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Background threads need real time to post their results.
            Thread.sleep(20);
        }
    }
}
