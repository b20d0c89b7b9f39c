package cz.quadelia.tools.wmstester;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the local MapServer of src/test/wms/serve.sh, and Main run in a child JVM.
 */
public final class LocalWms {

    private static String base;

    /** Base URL of the local WMS (http://127.0.0.1:PORT), started once for all tests. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            int port;
            // Binding port 0 asks the system for a free port. The socket is closed at once so that
            // serve.sh can bind the same number.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // The script path is relative, so the tests must run from the project root.
            Process p = new ProcessBuilder("bash", "src/test/wms/serve.sh", "" + port).inheritIO().start();
            // The server process is destroyed when the test JVM exits, because it is shared by
            // every test class.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Polls until the server accepts a connection: up to about a hundred tries 100 ms
            // apart, roughly ten seconds. It stops early if the script has already exited.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException ex) {
                    if (i > 100 || !p.isAlive()) {
                        throw ex;
                    }
                    Thread.sleep(100);
                }
            }
            base = "http://127.0.0.1:" + port;
        }
        return base;
    }

    /** The test map's endpoint on the local WMS. */
    public static String endpoint() throws Exception {
        return base() + "/cgi-bin/mapserv?map=TEST";
    }

    /** Starts Main with the given arguments in a child JVM working in dir, printing to dir/main.out. */
    public static Process start(File dir, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=java.xml/com.sun.org.apache.xerces.internal.jaxp.datatype=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into main.out so that stack traces and usage text land in the
        // one file. Each run overwrites it.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "main.out")).start();
    }

    /** Runs Main to its end and returns what it printed. */
    public static String run(File dir, String... args) throws Exception {
        // The exit code is ignored, and tests judge a run only by what it printed and wrote.
        start(dir, args).waitFor();
        return Files.readString(new File(dir, "main.out").toPath());
    }

    /** The lines of a file written by the run. */
    public static List<String> lines(File dir, String name) throws IOException {
        return Files.readAllLines(new File(dir, name).toPath());
    }
}
