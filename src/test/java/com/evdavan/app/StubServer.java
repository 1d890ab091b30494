package com.evdavan.app;

import java.io.IOException;
import java.net.Socket;

/** Starts and stops the stand-in for app.example (stubs/app_server.py) around the tests that need it. */
public final class StubServer {
    static Process process;

    public static void start() throws Exception {
        if (process != null && process.isAlive()) return;
        process = new ProcessBuilder("python3", "stubs/app_server.py")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub server did not start");
    }

    public static void stop() throws Exception {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }
}
