/*
 * Runs the program end to end through LocalWms in a child JVM against the local WMS, then checks
 * what it printed and the CSV files it wrote into the temporary folder. Each file is named by the
 * -T test ID plus a suffix: -mt.csv has one semicolon-separated row per request, and -mt-avg.csv,
 * -mt-slate.csv and -mt-thread.csv hold the summaries. runMode is shared by the mode tests: it
 * runs a mode, checks the common output and returns each request as an "extent WIDTHxHEIGHT"
 * string. In a row, field 1 tells the clients apart, fields 7 and 9 carry the results and field 10
 * the request URL.
 */
package cz.quadelia.tools.wmstester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a child JVM, against the local MapServer.
 */
public class MainTest {

    /**
     * JUnit gives each test a fresh folder, and the child JVM works in it, so the output files of
     * one test never mix with those of another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The three groups capture the extent, width and height from a GetMap URL; [^&]+ ends the
     * extent at the next parameter.
     */
    private static final Pattern BBOX = Pattern.compile("BBOX=([^&]+)&WIDTH=(\\d+)&HEIGHT=(\\d+)");

    /** Runs mode M with two clients of five requests and returns the BBOX and size of each request. */
    private Set<String> runMode(String mode) throws Exception {
        File dir = tmp.getRoot();
        // Layers are joined with &&, and two clients (-t 2) of five requests each (-n 5) give the
        // ten data rows checked below.
        String out = LocalWms.run(dir, "-e", LocalWms.endpoint(), "-l", "boxes&&points", "-m", mode,
                "-t", "2", "-i", "1", "-n", "5", "-tt", "60", "-T", "demo");
        // Both texts come from the capabilities printout at start-up, before any request is sent.
        assertTrue(out, out.contains("Service: wmstester test map"));
        assertTrue(out, out.contains("points - Points [14.0, 49.0, 19.0, 51.0]"));
        List<String> rows = LocalWms.lines(dir, "demo-mt.csv");
        // One header row plus two clients times five requests.
        assertEquals(11, rows.size());
        Set<String> requests = new HashSet<String>();
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split(";");
            // Both result columns must be OK, or the extents collected below would include failed
            // requests.
            assertEquals(row, "OK", f[7]);
            assertEquals(row, "OK", f[9]);
            Matcher m = BBOX.matcher(f[10]);
            assertTrue(row, m.find());
            // Identical requests collapse in the set, so the callers can assert on the number of
            // distinct requests.
            requests.add(m.group(1) + " " + m.group(2) + "x" + m.group(3));
        }
        // In the averages row the counts run OK;IOError;ServiceError;Total, so this is 10 OK, no
        // errors, 10 in total.
        assertTrue(LocalWms.lines(dir, "demo-mt-avg.csv").get(1).contains(";10;0;0;10;"));
        assertTrue(new File(dir, "demo-mt-slate.csv").exists());
        assertTrue(new File(dir, "demo-mt-thread.csv").exists());
        return requests;
    }

    @Test
    public void seqStartsEachClientAtTheWholeBoxAndStaysWithinIt() throws Exception {
        runMode("seq");
        Set<String> clients = new HashSet<String>();
        for (String row : LocalWms.lines(tmp.getRoot(), "demo-mt.csv").subList(1, 11)) {
            String[] f = row.split(";");
            Matcher m = BBOX.matcher(f[10]);
            assertTrue(row, m.find());
            // add returns true only for the first row of each client, so only that row must carry
            // the whole box of both layers.
            if (clients.add(f[1])) {
                assertEquals(row, "12.0,48.0,19.0,51.0", m.group(1));
            }
            String[] e = m.group(1).split(",");
            // Every later step must stay inside the box 12,48 to 19,51.
            assertTrue(row, Double.parseDouble(e[0]) >= 12 && Double.parseDouble(e[1]) >= 48
                    && Double.parseDouble(e[2]) <= 19 && Double.parseDouble(e[3]) <= 51);
        }
        // Two client IDs show that both threads made requests.
        assertEquals(2, clients.size());
    }

    @Test
    public void rerReadsRandomExtents() throws Exception {
        // Ten distinct extents among ten requests means no extent repeated, and no size option was
        // given, so every image is 1024x600.
        Set<String> requests = runMode("rer");
        assertEquals(10, requests.size());
        for (String r : requests) {
            assertTrue(r, r.endsWith(" 1024x600"));
        }
    }

    @Test
    public void zerZoomsInOnTheCentre() throws Exception {
        // Both clients start at step 0 and each makes five steps, so they repeat the same five
        // extents. Step 1 uses scale 1/2/2 = 0.25: the box is 7 wide and 3 high around 15.5,49.5,
        // so dx = 1.75 and dy = 0.75, which gives 13.75,48.75,17.25,50.25.
        Set<String> requests = runMode("zer");
        assertTrue(requests.contains("12.0,48.0,19.0,51.0 1024x600"));
        assertTrue(requests.contains("13.75,48.75,17.25,50.25 1024x600"));
        assertEquals(5, requests.size());
    }

    @Test
    public void rsrReadsRandomSizes() throws Exception {
        // Only the size varies in this mode, so every extent stays the whole box and more than one
        // distinct request shows the sizes changed.
        Set<String> requests = runMode("rsr");
        assertTrue(requests.size() > 1);
        for (String r : requests) {
            assertTrue(r, r.startsWith("12.0,48.0,19.0,51.0 "));
        }
    }

    @Test
    public void logSavesTheImages() throws Exception {
        // Two requests with -log 1 must leave two PNG files, indexed 0 and 1 after the thread
        // name.
        LocalWms.run(tmp.getRoot(), "-e", LocalWms.endpoint(), "-l", "boxes", "-m", "rer", "-n", "2", "-i", "0", "-log", "1", "-T", "img");
        assertEquals(2, tmp.getRoot().list((d, name) -> name.matches("img-mt-Thread-\\d+-[01]\\.png")).length);
    }

    @Test
    public void unsupportedFormatGivesServiceErrors() throws Exception {
        // The extra x=1 parameter in the endpoint must survive into the GetMap URLs, as checked
        // below.
        String endpoint = LocalWms.base() + "/cgi-bin/mapserv?x=1&map=TEST";
        // With image/gif each GetMap gets a service error, yet the run must still reach its end.
        String out = LocalWms.run(tmp.getRoot(), "-e", endpoint, "-l", "boxes", "-n", "2", "-i", "0", "-f", "image/gif", "-T", "gif");
        assertTrue(out, out.contains("Done."));
        List<String> rows = LocalWms.lines(tmp.getRoot(), "gif-mt.csv");
        assertEquals(3, rows.size());
        String[] f = rows.get(1).split(";");
        assertEquals("ServiceError", f[7]);
        assertEquals("ServiceError", f[9]);
        assertTrue(f[10], f[10].endsWith("&x=1&map=TEST"));
        // 0 OK, 0 IOError, 2 ServiceError, 2 in total.
        assertTrue(LocalWms.lines(tmp.getRoot(), "gif-mt-avg.csv").get(1).contains(";0;0;2;2;"));
    }

    @Test
    public void credentialsOpenTheSecuredPath() throws Exception {
        String secured = LocalWms.base() + "/secure/cgi-bin/mapserv?map=TEST";
        // Without credentials the secured path answers 401, and the run stops before the
        // statistics file is created.
        String out = LocalWms.run(tmp.getRoot(), "-e", secured, "-l", "boxes", "-n", "1", "-T", "sec");
        assertTrue(out, out.contains("HTTP 401"));
        assertFalse(new File(tmp.getRoot(), "sec-mt.csv").exists());
        // The same run with a user name and password must get an OK request through.
        LocalWms.run(tmp.getRoot(), "-e", secured, "-l", "boxes", "-n", "1", "-T", "sec", "-i", "0", "-u", "tester", "-p", "secret");
        assertTrue(LocalWms.lines(tmp.getRoot(), "sec-mt.csv").get(1).contains(";OK;"));
    }

    @Test
    public void unknownLayerIsRefused() throws Exception {
        // rivers is not a layer of the test map, so the run must stop before starting the
        // statistics writer.
        String out = LocalWms.run(tmp.getRoot(), "-e", LocalWms.endpoint(), "-l", "boxes&&rivers");
        assertTrue(out, out.contains("Selected Layer isn't available:"));
        assertFalse(out, out.contains("Start Stats writer thread:"));
    }

    @Test
    public void helpPrintsTheOptions() throws Exception {
        String out = LocalWms.run(tmp.getRoot(), "--help");
        assertTrue(out, out.contains("Usage: -m mode -e <URL>"));
        // (?s) lets .* span lines, so the option line may appear anywhere in the help text.
        assertTrue(out, out.matches("(?s).*-tt, --total-time +Maximal test time \\(s\\) \\(default:'300'\\).*"));
    }

    @Test
    public void versionPrintsRevisionAndTimestamp() throws Exception {
        // The endpoint points at port 1, so the check shows that --version prints and ends without
        // needing the service.
        String out = LocalWms.run(tmp.getRoot(), "-e", "http://127.0.0.1:1/wms", "--version");
        assertTrue(out, out.matches("(?s)Version: revision='[0-9a-f]{40}', timestamp='\\w{3} \\w{3} \\d\\d .* \\d{4}'\\s*"));
    }

    @Test
    public void sigtermStillWritesTheStatistics() throws Exception {
        File dir = tmp.getRoot();
        // A loop count of -1 sets no request limit, so the run only ends when the process is
        // destroyed.
        Process p = LocalWms.start(dir, "-e", LocalWms.endpoint(), "-l", "boxes", "-n", "-1", "-i", "0", "-T", "term");
        File csv = new File(dir, "term-mt.csv");
        // Waits at most 200 times 100 ms, which is 20 s, until the request file holds 1000 bytes,
        // so several rows exist before termination.
        for (int i = 0; i < 200 && csv.length() < 1000; i++) {
            Thread.sleep(100);
        }
        // Process.destroy asks the JVM to terminate normally, which runs the shutdown path that
        // prints "Terminating..." and writes the statistics.
        p.destroy();
        p.waitFor();
        assertTrue(String.join("\n", LocalWms.lines(dir, "main.out")).contains("Terminating..."));
        assertTrue(LocalWms.lines(dir, "term-mt.csv").size() > 2);
        String[] avg = LocalWms.lines(dir, "term-mt-avg.csv").get(1).split(";");
        // Field 6 is the OK count and field 9 the total, so equal values mean every request before
        // termination succeeded.
        assertTrue(Integer.parseInt(avg[6]) > 1);
        assertEquals(avg[6], avg[9]);
        assertTrue(new File(dir, "term-mt-slate.csv").exists());
        assertTrue(new File(dir, "term-mt-thread.csv").exists());
    }
}
