/*
 * Runs the Python forum server as a child process on a given port and blocks until it accepts
 * connections. startShippedForum reuses a server already on the config's port, so tests in one run
 * share one server. waitFor drives Robolectric's main looper so that background results posted to
 * it are delivered while it polls.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellaren.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * Starts the forum stand-in (stubs/forum_server.py) for the tests and the launcher, and waits for the
 * app's background work.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the forum at the app config's URL with the shipped data, unless one answers there. */
    public static void startShippedForum() throws Exception {
        int port = new URL(((ApplicationContext) RuntimeEnvironment.getApplication()).appConfig.forumUrl).getPort();
        if (!answers(port)) {
            start(new File("stubs/forum_data.json"), port);
        }
    }

    /** Starts a forum on a free port with the shipped data as edit changes it; returns its URL. */
    public static String startForum(UnaryOperator<String> edit) throws Exception {
        // Writes the edited copy to a temp file that is deleted at JVM exit, so the shipped data
        // stays unchanged.
        File data = File.createTempFile("forum", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), edit.apply(new String(Files.readAllBytes(new File("stubs/forum_data.json").toPath()), "UTF-8")).getBytes("UTF-8"));
        int port = freePort();
        start(data, port);
        return "http://127.0.0.1:" + port;
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, which is released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets work posted to the main looper run, so waitFor(() -> true) just
            // flushes it once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Polls every 10 ms; the deadline is checked only after a failed check, so a condition
            // that holds in time always returns.
            Thread.sleep(10);
        }
    }

    private static void start(File data, int port) throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/forum_server.py", data.getPath(), String.valueOf(port))
                .inheritIO().start();
        // Stops the server when the JVM exits; inheritIO puts its output into the test log.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor(() -> answers(port));
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            // A connection accepted within 200 ms means something listens on that port.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
