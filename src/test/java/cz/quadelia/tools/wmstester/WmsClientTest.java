/*
 * Tests WmsClient and a tester's GetMap loop against a JDK HttpServer on a free local port. The
 * handler stores the raw query of each request, answers GetCapabilities with the current body as
 * XML and with status 200, and answers anything else with a short PNG-typed body and the current
 * status. Each test sets body and status before it creates a client, and these fields are volatile
 * because the handler runs on the server's threads.
 */
package cz.quadelia.tools.wmstester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import cz.quadelia.tools.wmstester.tests.RandomSizeRead;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.apache.grape.pattern.SingletonFactory;
import org.geotools.ows.ServiceException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WmsClient and the testers' requests against a WMS that serves canned answers.
 */
public class WmsClientTest {

    /**
     * A WMS 1.1.1 document with an unnamed root layer whose box is 0,0 to 10,10, a layer a with no
     * box of its own, and a layer b with the box -5,2 to 3,4.
     */
    private static final String CAPABILITIES = "<?xml version='1.0'?>"
            + "<!DOCTYPE WMT_MS_Capabilities SYSTEM 'http://127.0.0.1:1/WMS_MS_Capabilities.dtd'>"
            + "<WMT_MS_Capabilities version='1.1.1'><Service><Name>OGC:WMS</Name><Title>Canned</Title></Service>"
            + "<Capability><Layer><Title>Root</Title><LatLonBoundingBox minx='0' miny='0' maxx='10' maxy='10'/>"
            + "<Layer><Name>a</Name><Title>A</Title></Layer>"
            + "<Layer><Name>b</Name><Title>B</Title><LatLonBoundingBox minx='-5' miny='2' maxx='3' maxy='4'/></Layer>"
            + "</Layer></Capability></WMT_MS_Capabilities>";

    private static HttpServer server;
    private static String url;
    private static volatile String query;
    private static volatile int status;
    private static volatile String body;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wms", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            boolean caps = query.contains("REQUEST=GetCapabilities");
            // The status only applies to GetMap and other requests, because capabilities always
            // come back with 200.
            byte[] bytes = (caps ? body : "map").getBytes();
            exchange.getResponseHeaders().add("Content-Type", caps ? "text/xml" : "image/png");
            exchange.sendResponseHeaders(caps ? 200 : status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wms";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void capabilitiesGiveTheNamedLayersAndTheirBoxes() throws Exception {
        body = CAPABILITIES;
        // The extra parameters are appended to the capabilities request URL-encoded: the space
        // becomes + and & becomes %26.
        WmsClient client = new WmsClient(url, null, null, new String[][] {{"map", "a b&c"}});
        assertTrue(query, query.endsWith("REQUEST=GetCapabilities&map=a+b%26c"));
        assertTrue(client.checkLayers(new String[] {"a", "b"}));
        // Root has a title but no name, so it cannot be requested.
        assertFalse(client.checkLayers(new String[] {"a", "Root"}));
        // a layer without its own box takes its parent's; several layers give the union
        assertArrayEquals(new double[] {0, 0, 10, 10}, client.getBoundingBox(new String[] {"a"}), 0);
        assertArrayEquals(new double[] {-5, 2, 3, 4}, client.getBoundingBox(new String[] {"b"}), 0);
        // The union of -5,2,3,4 and 0,0,10,10 takes the smaller minimums and the larger maximums:
        // -5,0,10,10.
        assertArrayEquals(new double[] {-5, 0, 10, 10}, client.getBoundingBox(new String[] {"b", "a"}), 0);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out, and the finally block restores it even when printCapabilities
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            client.printCapabilities();
        } finally {
            System.setOut(out);
        }
        // %n gives the platform line separator, and only the named layers are listed, each with
        // its box.
        assertEquals(String.format("Service: Canned%nLayers:%n    a - A [0.0, 0.0, 10.0, 10.0]%n    b - B [-5.0, 2.0, 3.0, 4.0]%n"),
                printed.toString());
    }

    @Test
    public void serviceExceptionReportAndHttpErrorsThrow() throws Exception {
        // An exception report served with status 200 must make the constructor throw a GeoTools
        // ServiceException carrying the report's text.
        body = "<ServiceExceptionReport version='1.1.1'><ServiceException code='LayerNotDefined'>"
                + "msLoadMap(): no such map</ServiceException></ServiceExceptionReport>";
        try {
            new WmsClient(url, null, null, null);
            fail();
        } catch (ServiceException ex) {
            assertEquals("msLoadMap(): no such map", ex.getMessage());
        }
        try {
            // The server has no /none context, so it answers 404, which the constructor turns into
            // an IOException.
            new WmsClient(url.replace("/wms", "/none"), null, null, null);
            fail();
        } catch (IOException ex) {
            assertEquals("GetCapabilities failed: HTTP 404", ex.getMessage());
        }
    }

    @Test
    public void getMapHttpErrorIsAnIOErrorAndKillEndsTheDelay() throws Exception {
        body = CAPABILITIES;
        // Status 500 makes every GetMap fail at the HTTP level, which must be recorded as an
        // IOError for both results.
        status = 500;
        RandomSizeRead template = new RandomSizeRead();
        RandomSizeRead tester = (RandomSizeRead) template.clone();
        template.kill(); // safe on a runner that never started
        tester.setURL(url);
        tester.setLayerNames(new String[] {"a", "b"});
        tester.setWidth(10);
        tester.setHeight(10);
        tester.setFormat("image/png");
        // With no request limit and a delay of 60 between requests, the thread only ends in time
        // if kill also cuts the delay short, which the join with a 5 s limit checks.
        tester.setLoopCount(-1);
        tester.setDelay(60);
        Thread thread = new Thread(tester);
        // The tester's item must arrive in this shared instance's queue; clearing it first drops
        // items left by other tests in the same JVM.
        StatsWriter sw = SingletonFactory.getInstance(StatsWriter.class);
        sw.queue.clear();
        thread.start();
        StatsItem item = sw.queue.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        tester.kill();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(OperationResult.IOError, item.getMapResponseResult());
        assertEquals(OperationResult.IOError, item.getMapImageResult());
        assertEquals("RandomSizeRead", item.getTestID());
        // LAYERS keeps the given order, BBOX is the union of both layers' boxes, the size is
        // random, and the format is percent-encoded.
        assertTrue(item.getRequestURL(), item.getRequestURL().matches(url.replace(".", "\\.")
                + "\\?SERVICE=WMS&VERSION=1\\.1\\.1&REQUEST=GetMap&LAYERS=a,b&STYLES=&SRS=EPSG:4326"
                + "&BBOX=-5\\.0,0\\.0,10\\.0,10\\.0&WIDTH=\\d+&HEIGHT=\\d+&FORMAT=image%2Fpng"));
        assertEquals(1, item.getThreadCount());
        tester.kill(); // safe after the end
    }
}
