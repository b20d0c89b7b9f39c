/*
 * Runs one load-test client: run reads the capabilities, takes the union box of the chosen layers,
 * then loops sending GetMap requests whose extent and image size a subclass sets in nextRequest.
 * Each request yields a StatsItem with timings and results, which goes to the shared StatsWriter
 * singleton. The setters must be called before run. kill may be called from another thread to end
 * the loop and interrupt a pending delay. clone gives each copy its own Random, so several threads
 * can run one configuration.
 */
package cz.quadelia.tools.wmstester.tests;

import cz.quadelia.tools.wmstester.IRunner;
import cz.quadelia.tools.wmstester.OperationResult;
import cz.quadelia.tools.wmstester.StatsItem;
import cz.quadelia.tools.wmstester.StatsWriter;
import cz.quadelia.tools.wmstester.WmsClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.Header;
import org.apache.grape.commons.SimpleHttpClient;
import org.apache.grape.pattern.SingletonFactory;

/**
 * Sends GetMap requests to a WMS and hands their timings to the StatsWriter.
 * Each mode sets the extent and the image size of the next request within the layers' box.
 */
public abstract class AbstractWmsTester implements IRunner, Cloneable {

    /** Count of the testers that are running, shared by all of them. */
    private static final AtomicInteger activeClients = new AtomicInteger();

    private String url;
    private String login;
    private String passwd;
    private String[] layerNames;
    private String[][] vendor;
    /**
     * A negative value loops until killed; zero sends no request.
     */
    private int loopCount;
    /**
     * The pause between requests, in seconds; it is not applied before the first one.
     */
    private int delay;
    protected int width;
    protected int height;
    private String format;
    /**
     * The value 1 saves each OK image to a file; any other value saves nothing.
     */
    private int log;
    /**
     * Defaults to the concrete subclass's simple name; it tags the stats items and names the saved
     * images.
     */
    private String testID = getClass().getSimpleName();

    /**
     * Written by kill from another thread and read by the loop, hence volatile.
     */
    private volatile boolean killed;
    /**
     * The thread inside run, or null outside it, so kill interrupts only while the loop is active.
     */
    private volatile Thread thread;

    /**
     * Replaced in clone so that copies do not share one Random.
     */
    protected Random random = new Random();

    /** The layers' box {minx, miny, maxx, maxy}. */
    protected double[] box;
    /** The BBOX of the next request. */
    protected double[] extent;
    /**
     * Reset to width and height at the start of each run; subclasses may change them for each
     * request.
     */
    protected int imageWidth;
    protected int imageHeight;

    /**
     * Sets extent, imageWidth and imageHeight for the next request.
     */
    protected abstract void nextRequest();

    /**
     * Sets a random extent with the image's aspect ratio, of random size up to the whole box, at a random position.
     */
    protected void randomExtent() {
        double ratio = (double) imageWidth / imageHeight;
        double boxWidth = box[2] - box[0];
        double boxHeight = box[3] - box[1];
        // 1 - nextDouble() lies in (0, 1], so the width is never zero and can reach the widest
        // extent of this ratio that fits the box. Example: box {0,0,100,50} with a 200x100 image
        // gives ratio 2, so w is at most min(100, 50*2) = 100 and h = w / 2.
        double w = Math.min(boxWidth, boxHeight * ratio) * (1 - random.nextDouble());
        double h = w / ratio;
        // Offsets are drawn from the leftover room, so the extent stays inside the box.
        double minx = box[0] + random.nextDouble() * (boxWidth - w);
        double miny = box[1] + random.nextDouble() * (boxHeight - h);
        extent = new double[] {minx, miny, minx + w, miny + h};
    }

    public void run() {
        // Stored first so kill can interrupt this thread.
        thread = Thread.currentThread();
        activeClients.incrementAndGet();
        try {
            // The box is the union of the layers' boxes, read once per run.
            box = new WmsClient(url, login, passwd, vendor).getBoundingBox(layerNames);
            // The first extent is the whole box at the configured size, which subclasses that
            // change neither keep for every request.
            extent = box.clone();
            imageWidth = width;
            imageHeight = height;
            // One HTTP client serves every request of this run; request releases its connection
            // after each one.
            SimpleHttpClient http = new SimpleHttpClient(login, passwd);
            StringBuilder layers = new StringBuilder();
            for (String layer : layerNames) {
                // Each name is URL-encoded and joined with raw commas, which WMS uses to separate
                // list items.
                layers.append(layers.length() > 0 ? "," : "").append(WmsClient.encode(layer));
            }
            String getMap = url + "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=" + layers + "&STYLES=&SRS=EPSG:4326";
            // Checked before each request. Example: loopCount 3 sends requests 0, 1 and 2.
            for (int n = 0; !killed && (loopCount < 0 || n < loopCount); n++) {
                if (n > 0 && delay > 0) {
                    // An interrupt from kill during this sleep raises InterruptedException, which
                    // ends run quietly.
                    Thread.sleep(delay * 1000L);
                }
                nextRequest();
                request(http, getMap, n);
            }
        } catch (InterruptedException ex) {
            // killed during the delay
        } catch (Exception ex) {
            // Any other failure, such as a failed capabilities request, ends this tester after
            // printing the trace.
            ex.printStackTrace();
        } finally {
            // Undoes the count and clears thread even on failure, so activeClients counts only
            // running testers.
            activeClients.decrementAndGet();
            thread = null;
        }
    }

    private void request(SimpleHttpClient http, String getMap, int n) {
        StatsWriter sw = SingletonFactory.getInstance(StatsWriter.class);
        StatsItem item = sw.createItem(StatsItem.class, testID);
        item.setStart(System.currentTimeMillis());
        // Built fresh for each request from the extent and size that nextRequest just set.
        String request = getMap + "&BBOX=" + extent[0] + "," + extent[1] + "," + extent[2] + "," + extent[3]
                + "&WIDTH=" + imageWidth + "&HEIGHT=" + imageHeight + "&FORMAT=" + WmsClient.encode(format)
                + WmsClient.toQuery(vendor);
        item.setRequestURL(request);
        // Both results start as IOError, so an exception during send leaves the item marked as
        // failed.
        item.setMapResponseResult(OperationResult.IOError);
        item.setMapImageResult(OperationResult.IOError);
        long time = System.currentTimeMillis();
        try {
            http.send(SimpleHttpClient.HttpMethodType.GET, request, null, null);
            // Covers the send alone; reading the body is timed separately below.
            item.setGetMapResponseTime(System.currentTimeMillis() - time);
            Header type = http.getHttpMethod().getResponseHeader("Content-Type");
            // A non-200 status is IOError, a 200 without an image/ content type (such as an XML
            // exception report) is ServiceError, and only a 200 image is OK.
            OperationResult result = http.getStatusCode() != 200 ? OperationResult.IOError
                    : type != null && type.getValue().startsWith("image/") ? OperationResult.OK : OperationResult.ServiceError;
            item.setMapResponseResult(result);
            time = System.currentTimeMillis();
            byte[] body = http.getResponseBody();
            item.setGetMapImageTime(System.currentTimeMillis() - time);
            item.setMapImageResult(result);
            if (result == OperationResult.OK && log == 1) {
                saveImage(body, n);
            }
        } catch (Exception ex) {
            // Failures are printed and recorded, not thrown, so the loop goes on to the next
            // request.
            System.out.println(testID + ": " + ex);
        } finally {
            http.releaseConnection();
        }
        item.setFinish(System.currentTimeMillis());
        // Taken when the request ends, so it counts the testers still running at that moment.
        item.setThreadCount(activeClients.get());
        item.setKilled(killed);
        sw.add(item);
    }

    private void saveImage(byte[] body, int n) throws IOException {
        // Example: testID RandomRead, thread Thread-3, n 5 and format image/png give
        // RandomRead-Thread-3-5.png; a format without '/' is used whole as the extension.
        OutputStream out = new FileOutputStream(testID + "-" + Thread.currentThread().getName() + "-" + n + "."
                + format.substring(format.indexOf('/') + 1));
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    public void kill() {
        // The flag is set first, so the loop stops even when the interrupt lands between requests.
        killed = true;
        // Copied to a local because run clears thread in its finally block.
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the layerNames and vendor arrays are shared with
        // the template.
        AbstractWmsTester result = (AbstractWmsTester) super.clone();
        result.random = new Random();
        return result;
    }

    public void setURL(String url) {
        // login and passwd become null.
        setURL(url, null, null);
    }

    public void setURL(String url, String login, String passwd) {
        this.url = url;
        this.login = login;
        this.passwd = passwd;
    }

    public void setLayerNames(String[] layerNames) {
        this.layerNames = layerNames;
    }

    public void setVendor(String[][] vendor) {
        this.vendor = vendor;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLog(int log) {
        this.log = log;
    }

    public String getTestID() {
        return testID;
    }

    public void setTestID(String testID) {
        this.testID = testID;
    }
}
