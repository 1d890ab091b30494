package com.evdavan.app;

import java.io.IOException;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Starts and stops the stand-in for app.example (stubs/app_server.py) around the tests that need
 * it: a class rule, {@code @ClassRule public static final StubServer STUB = new StubServer();}.
 */
public final class StubServer extends ExternalResource {
    static Process process;

    public static void start() throws Exception {
        if (process != null && process.isAlive()) return;
        process = new ProcessBuilder("python3", "stubs/app_server.py")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            // The socket is only a readiness probe and is closed at once.
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub server did not start");
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            // after() cannot throw a checked exception, so the interrupt flag is restored instead.
            Thread.currentThread().interrupt();
        }
    }

    public static void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        // Cleared, so the next start launches a new process.
        process = null;
    }
}
