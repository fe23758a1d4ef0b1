/*
 * Makes sure the stub server answers before tests run. ensureStarted returns at once if this JVM
 * already started it, or if something accepts a connection on port 443 of the server address.
 * Otherwise it runs stubs/server/server.py with python3 and blocks until the script's first output
 * line, which must be READY. The method is synchronized and the process sits in a static field, so
 * the tests of one JVM share one server, which a shutdown hook destroys on exit.
 */
package fr.aldalio.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

/** Starts the replacement server of stubs/server once for the test JVM, unless one already answers. */
public final class TestServer {

    /**
     * Non-null once this JVM has started the server; it is never reset, so later calls return
     * without starting another.
     */
    private static Process process;

    private TestServer() {
    }

    public static synchronized void ensureStarted() throws Exception {
        if (process != null || answers()) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        ProcessBuilder builder = new ProcessBuilder("python3", new File(root, "stubs/server/server.py").getPath(),
                "--workdir", System.getProperty("server.dir", new File(root, "target/server").getPath()),
                "--bind", System.getProperty("server.ip", "127.0.0.1"));
        // The server's error output goes to the work directory's path plus .log, target/server.log
        // by default; its standard output stays piped for the READY check.
        builder.redirectError(new File(System.getProperty("server.dir", "target/server") + ".log"));
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line or the end of the stream; a server that exits early gives
        // null, which also fails the check.
        String line = out.readLine();
        if (!"READY".equals(line)) {
            throw new IllegalStateException("the replacement server did not start, see target/server.log");
        }
    }

    private static boolean answers() {
        // A successful connection is enough; the socket is closed at once by try-with-resources.
        try (Socket ignored = new Socket(System.getProperty("server.ip", "127.0.0.1"), 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
