/*
 * Command-line entry point of a load tester for a WMS endpoint. The constructor parses the
 * options, prints the service capabilities, checks the requested layers, starts a low-priority
 * statistics writer thread and then runs one test mode. The chosen tester is configured once as a
 * prototype. createMultiThreadTest clones it into one SingleThreadTester per client and hands them
 * to a MultiThreadTester, which starts the clients at a fixed interval and stops them after the
 * total time. shutdown kills whichever tester is held in stt or mtt and then interrupts and joins
 * the writer. It runs at the normal end and again from a JVM shutdown hook, so it may run twice.
 */
package cz.quadelia.tools.wmstester;

import cz.quadelia.tools.wmstester.tests.AbstractWmsTester;
import cz.quadelia.tools.wmstester.tests.RandomExtentDoubleRead;
import cz.quadelia.tools.wmstester.tests.RandomExtentRead;
import cz.quadelia.tools.wmstester.tests.RandomRead;
import cz.quadelia.tools.wmstester.tests.RandomSequenceRead;
import cz.quadelia.tools.wmstester.tests.RandomSizeRead;
import cz.quadelia.tools.wmstester.tests.ZoomExtentRead;

import java.io.IOException;
import java.util.Date;

import org.apache.grape.commons.PropertiesConfig;
import org.apache.grape.commons.params.ParamsParser;
import org.apache.grape.pattern.SingletonFactory;
import org.geotools.ows.ServiceException;

public class Main {
    
    /**
     * Splits the entries of the -l and -v values; it is also used to join the query part of the
     * endpoint URL onto the vendor list.
     */
    private static final String LAYER_NAME_SEPARATOR = "&&";
    private static final String VALUE_SEPARATOR = "=";
    
    private static final String DEFAULT_MODE = "seq";
    /**
     * Handed to StatsWriter.setSlatePeriod; every mode uses this same value.
     */
    private static final long DEFAULT_SLATE_PERIOD = 5000;    
       
    private static final int DEFAULT_INCREASE_TIME = 10;    
    private static final int DEFAULT_TOTAL_TIME = 300;
    private static final int DEFAULT_DELAY = 0;
    private static final int DEFAULT_COUNT = 10;    
    private static final int DEFAULT_THREADS = 1;
    private static final int DEFAULT_LOG = 0;
    private static final int DEFAULT_DEBUG = 0;
    private static final String DEFAULT_FORMAT = "image/png";
    private static final int DEFAULT_HEIGHT = 600;
    private static final int DEFAULT_WIDTH = 1024;
    
    /**
     * Option table handed to ParamsParser. The numeric values for -d, -n, -t, -i, -tt, -log, -dd,
     * -eh and -ew are read back in initConfig through toString with no null check, so they must
     * not come back null. -i and -tt are given here in seconds and turned into milliseconds there.
     */
    private static final Object[][] params = {
            {"-m","--mode", "Test modes:\n"                    
                    + "    -m seq\t\t   Reads random sequence. simulation of real user (presudo random ZoomIn, Move, ZoomOut)\n"
                    + "    -m rer\t\t   Reads random extends from whole layer \n"
                    + "    -m zer\t\t   ZoomIn sequence in the middle of the layer \n"
                    + "    -m rsr\t\t   Reads random image size from a whole layer",
                                            DEFAULT_MODE, false, 1, ParamsParser.ParamType.ptString, null},
            {"-T","--test-name", "Name used for stats and loged files", null, false, 1, ParamsParser.ParamType.ptString, null},
            {"-e","--endpoint", "WMS URL ", null, true, 1, ParamsParser.ParamType.ptString, null},
            {"-l","--layer", "List of WMS layer names separated by '&&'", null, false, 1, ParamsParser.ParamType.ptString, null},
            {"-v","--vendor", "List of WMS vendor specific params separated by '&&', name and value are separated by '='",
                                        null, false, 1, ParamsParser.ParamType.ptString, null},
            {"-u","--user", "User name to pass authentication", null, false, 1, ParamsParser.ParamType.ptString, new String[][]{{"-p"}}},
            {"-p","--passwd", "Users password", null, false, 1, ParamsParser.ParamType.ptString, new String[][]{{"-u"}}},
            {"-d","--read-delay", "Delay before the next requests is send (s)", DEFAULT_DELAY, false, 1, ParamsParser.ParamType.ptInteger, null},
            {"-n","--read-num", "Maximum number of requests sent by one thread (client) (-1 infinity)", DEFAULT_COUNT, false, 1, ParamsParser.ParamType.ptInteger, null},
            {"-f","--format", "Format", DEFAULT_FORMAT, false, 1, ParamsParser.ParamType.ptString,null},
            {"-t","--threads", "number of parallel running threads (clients)", DEFAULT_THREADS, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-i","--increase", "time between the increasing number of active clients (s)", DEFAULT_INCREASE_TIME, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-tt","--total-time", "Maximal test time (s)", DEFAULT_TOTAL_TIME, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-log","--log", "log downloaded images", DEFAULT_LOG, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-dd","--debug", "debug level", DEFAULT_DEBUG, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-eh","--extend-height", "extend height (px)", DEFAULT_HEIGHT, false, 1, ParamsParser.ParamType.ptInteger,null},
            {"-ew","--extend-width", "extend width (px)", DEFAULT_WIDTH, false, 1, ParamsParser.ParamType.ptInteger,null},
            {null,"--help", "Implementation of WMS Tester Client", null, null, 0, ParamsParser.ParamType.ptBoolean,null},
            {null,"--version", "Print application version", null, false, 0, ParamsParser.ParamType.ptBoolean,null},
        };  
    
  
    
    /**
     * Shared by the constructor and initConfig; parse must run before any getParamValue call reads
     * a value.
     */
    ParamsParser paramsParser = new ParamsParser();
    
    
    /**
     * One name/value pair per entry; it stays null when neither -v nor a query string in the
     * endpoint URL is given.
     */
    private String[][] vendor;
    private String[] layers = null;
    private String url;
    /**
     * Query part split off the -e URL; it stays empty when the URL has no '?' after the first
     * character.
     */
    private String fromUrlVendor = "";
    private String login;
    private String passwd;
    private long stalePeriod;
    private int delay;
    private int count;
    private int threads;
    /**
     * Pause in milliseconds between starting one client and the next.
     */
    private long increase;
    /**
     * Upper limit of a multi-thread run, in milliseconds.
     */
    private long totalTime;
    private int log;
    private int debug;
    private String mode;
    private String testName;        
    
    private String format;
    private int height;
    private int width;
    
    /**
     * Runs the StatsWriter. It is null until the writer is started, which shutdown and the
     * constructor's catch block both check before touching it.
     */
    private Thread writerThread;

    /**
     * Last tester started in the single- or multi-thread form. shutdown kills and joins whichever
     * of the two is non-null.
     */
    private SingleThreadTester stt;
    private MultiThreadTester<SingleThreadTester> mtt;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        new Main(args);

    }
    
    
    public Main(String[] args) {
        // Loaded before parsing so that --version can read buildNumber and timestamp from it.
        PropertiesConfig.load("project.properties");
        try {
            paramsParser.setUsage("-m mode -e <URL>  " +
                    "[-l <layer-name>] [-v <vendors-params>] [ -d <delay-sec>] [-i <increment_time>] [ -c <read-count>] [-t <threads-count>] [ -eh <height ] [ -ew <width>]" +
                    " [-u <user> -p <password>] [--help] [--version] [-log <0|1>] [-dd <0-3>]");

            paramsParser.setDescription(
                                        "This application is intended to test WMS services in diferent way. Primary goal is to test service under extreme user use "+
                                        "and check if there is any performace regression.\n");            
            
            paramsParser.setZeroParamsEnabled(false);            
            paramsParser.setParams(params);
            
            paramsParser.parse(args);
            
            if (paramsParser.isSet("--version")) {
                // The timestamp property is read as epoch milliseconds. A value that is not a
                // number throws NumberFormatException, which lands in the catch block below.
                System.out.println("Version: revision='" + PropertiesConfig.getProperty("buildNumber", "project.properties") + "', " +
                        "timestamp='" + new Date(Long.parseLong(PropertiesConfig.getProperty("timestamp", "project.properties"))).toString() + "'");
                // Exits before initConfig and before the shutdown hook is registered, so nothing
                // has been started that would need stopping.
                System.exit(0);                                
            }
                         
            initConfig();
            
            // Registered before any tester or writer thread starts, so System.exit or a JVM
            // termination at any later point runs shutdown. After a normal finish, shutdown runs
            // once below and once more from this hook.
            Runtime.getRuntime().addShutdownHook(new ShutdownInterceptor());            
            
            // This client is used only to print capabilities and to check layer names. Each tester
            // receives the URL and credentials itself and does not use this client.
            WmsClient wmsClient = new WmsClient(url, login, passwd, vendor);
            wmsClient.printCapabilities();
            
            // The option table does not require -l, but a run needs it. A missing or unavailable
            // layer ends the program through shutdown and System.exit(0) before any client is
            // created.
            if (layers == null) {
                System.out.println("Layer not specified ( -l )");
                shutdown();                
                System.exit(0);                
            } else if (!wmsClient.checkLayers(layers)) {                
                System.out.println("Selected Layer isn't available:");                
                shutdown();                
                System.exit(0);                
            } 
            
            System.out.println("Start Stats writer thread:");
            StatsWriter sw = SingletonFactory.getInstance(StatsWriter.class);
            sw.setSlatePeriod(DEFAULT_SLATE_PERIOD);
            writerThread = new Thread(sw);
            // Lowest priority so the writer yields CPU to the client threads where the platform
            // honours priorities.
            writerThread.setPriority(Thread.MIN_PRIORITY);
            writerThread.start();

            sw.setSlatePeriod(DEFAULT_SLATE_PERIOD);                      
                        
            // Each branch builds a fresh prototype and configures it with the same setters; only
            // the tester class differs, so a setter added to one branch must be added to all four.
            // mtt.join blocks the constructor until the whole timed run ends.
            if (mode.equalsIgnoreCase("seq")) {
                System.out.println("Multithread - RandomSequenceRead:");
                RandomSequenceRead seq = new RandomSequenceRead();
                // Without -T, setTestID is not called and the tester keeps whatever test ID it
                // already has.
                if (testName!=null) {
                    seq.setTestID(testName);
                }
                seq.setDelay(delay);
                seq.setFormat(format);
                seq.setHeight(height);
                seq.setWidth(width);
                seq.setLog(log);
                seq.setURL(url, login, passwd);                
                seq.setLayerNames(layers);
                seq.setVendor(vendor);
                seq.setLoopCount(count);
                // Clones the prototype once for each of the threads clients. increase is the pause
                // between client starts and totalTime the run limit, both already in milliseconds.
                mtt = createMultiThreadTest(seq, threads, increase, totalTime);                
                mtt.start();
                mtt.join();                
                
            } else if (mode.equalsIgnoreCase("rer")) {
                System.out.println("Multithread - RandomExtentRead:");
                RandomExtentRead rer = new RandomExtentRead();
                if (testName!=null) {
                    rer.setTestID(testName);
                }
                rer.setDelay(delay);
                rer.setFormat(format);
                rer.setHeight(height);
                rer.setWidth(width);
                rer.setLog(log);
                rer.setURL(url, login, passwd);                
                rer.setLayerNames(layers);
                rer.setVendor(vendor);
                rer.setLoopCount(count);
                mtt = createMultiThreadTest(rer, threads, increase, totalTime);                
                mtt.start();
                mtt.join();             
                
            } else if (mode.equalsIgnoreCase("zer")) {
                sw.setSlatePeriod(DEFAULT_SLATE_PERIOD);                        
                System.out.println("Multithread - ZoomExtentRead:");                
                ZoomExtentRead zer = new ZoomExtentRead();
                if (testName!=null) {
                    zer.setTestID(testName);
                }
                zer.setDelay(delay);
                zer.setFormat(format);
                zer.setHeight(height);
                zer.setWidth(width);
                zer.setLog(log);
                zer.setURL(url, login, passwd);                
                zer.setLayerNames(layers);
                zer.setVendor(vendor);
                zer.setLoopCount(count);                
                mtt = createMultiThreadTest(zer, threads, increase, totalTime);                
                mtt.start();
                mtt.join();

            } else if (mode.equalsIgnoreCase("rsr")) {
                sw.setSlatePeriod(DEFAULT_SLATE_PERIOD);                            
                System.out.println("Multithread - RandomSizeRead:");                
                RandomSizeRead rsr = new RandomSizeRead();
                if (testName!=null) {
                    rsr.setTestID(testName);
                }
                rsr.setDelay(delay);
                rsr.setFormat(format);
                rsr.setHeight(height);
                rsr.setWidth(width);
                rsr.setLog(log);
                rsr.setURL(url, login, passwd);
                rsr.setLayerNames(layers);
                rsr.setVendor(vendor);
                rsr.setLoopCount(count);                
                mtt = createMultiThreadTest(rsr, threads, increase, totalTime);                
                mtt.start();
                mtt.join();                

            } else {
                // An unknown mode creates no clients, so the shutdown call below only stops the
                // writer thread.
                System.out.println("Unknown test mode ( -m ): " + mode);
            }

            shutdown();

        } catch (Exception ex) {
            // Only the writer thread is interrupted here; shutdown is not called on this path.
            ex.printStackTrace();
            if (writerThread != null) {
                writerThread.interrupt();
            }
        }
    }
    
    /**
     * Copies the parsed options into fields. It must run after paramsParser.parse and before any
     * tester is configured, because every mode branch reads these fields.
     */
    private void initConfig() {
       url = (String) paramsParser.getParamValue("-e");
       
       // query part of the endpoint URL is taken as vendor params
       int pos;
       if ((pos = url.indexOf("?")) > 0) {
           fromUrlVendor = url.substring(pos + 1);
           url = url.substring(0, pos);
       }
       
       String l = (String) paramsParser.getParamValue("-l");
       if (l!=null) {
           // split takes a regex, and '&&' has no special characters, so it splits literally.
           // 'roads&&rivers' gives two layer names, and trailing empty names are dropped by split.
           layers = l.split(LAYER_NAME_SEPARATOR);
       }
       
       mode = (String) paramsParser.getParamValue("-m");
       // Fallback for a null value from the parser, so mode is never null when the constructor
       // compares it.
       if (mode==null) {
           mode = DEFAULT_MODE;
       }
       
       testName = (String) paramsParser.getParamValue("-T");
       
       String v = (String) paramsParser.getParamValue("-v");
       
       if (!fromUrlVendor.isEmpty()) {
           // Every run of '&' in the query becomes '&&', and the query entries are appended after
           // any -v list. Example: -v 'a=1' with query 'b=2&&c=3' yields 'a=1&&b=2&&c=3'. With no
           // -v, only the query entries are used.
           v = (v !=null ? v + LAYER_NAME_SEPARATOR : "") + fromUrlVendor.replaceAll("&+", LAYER_NAME_SEPARATOR);
       }        
       
       if (v != null) {
        // An empty entry between two separators, as in 'a=1&&&&b=2', becomes a pair with an empty
        // name and an empty value.
        String vp[] = v.split(LAYER_NAME_SEPARATOR);
        vendor = new String[vp.length][2];
        for (int i=0; i<vendor.length; i++) {
            // Splits at the first '=' only, so 'cql=x=1' gives name 'cql' and value 'x=1'. An
            // entry without '=' keeps its whole text as the name and gets an empty value.
            int pos1 = vp[i].indexOf(VALUE_SEPARATOR);
            vendor[i][0] = pos1 < 0 ? vp[i] : vp[i].substring(0, pos1);
            vendor[i][1] = pos1 < 0 ? "" : vp[i].substring(pos1+1);
        }
       }

       login = (String) paramsParser.getParamValue("-u");
       passwd = (String) paramsParser.getParamValue("-p");       
       // Going through toString accepts either an Integer or a String value from the parser. Text
       // that is not a number throws NumberFormatException, which ends the constructor in its
       // catch block.
       delay = Integer.valueOf(paramsParser.getParamValue("-d").toString());
       count = Integer.valueOf(paramsParser.getParamValue("-n").toString());
       threads = Integer.valueOf(paramsParser.getParamValue("-t").toString());
       // Seconds to milliseconds: the default of 10 becomes 10000.
       increase = Long.valueOf(paramsParser.getParamValue("-i").toString()) * 1000;
       // The default of 300 seconds becomes 300000 ms, which MultiThreadTester compares against
       // elapsed wall-clock time.
       totalTime = Long.valueOf(paramsParser.getParamValue("-tt").toString()) * 1000;
       format = paramsParser.getParamValue("-f").toString();
       height = Integer.valueOf(paramsParser.getParamValue("-eh").toString());
       width = Integer.valueOf(paramsParser.getParamValue("-ew").toString());
       log = Integer.valueOf(paramsParser.getParamValue("-log").toString());
       debug = Integer.valueOf(paramsParser.getParamValue("-dd").toString());

    }

    private <T extends AbstractWmsTester> SingleThreadTester createSingleThreadTest(T tester) {
        return new SingleThreadTester(tester);
    }

    /**
     * Builds a MultiThreadTester from a configured prototype. Each of the count clients wraps its
     * own object returned by tester.clone(), and the prototype itself is never run. Here delay is
     * the start interval in milliseconds, not the tester's own read delay.
     */
    private <T extends AbstractWmsTester> MultiThreadTester<SingleThreadTester> createMultiThreadTest(T tester, int count, long delay, long totalTime) throws CloneNotSupportedException {
        
        System.out.print("Pre-create clients...");                        
 
        MultiThreadTester<SingleThreadTester> _mtt = new MultiThreadTester(delay, totalTime);
        
        // A count of 0 gives a MultiThreadTester with no clients; its run ends at once because no
        // client thread is alive.
        for (int i=0; i<count; i++) {
            T runner = (T) tester.clone();
            _mtt.addThread(createSingleThreadTest(runner));
        }
        
        System.out.println(" done.");        
        
        return _mtt;
    }
    
    /**
     * Runs a fixed series of testers one after another against url, each joined before the next
     * starts. Format, image size and read delay are hard-coded, and ZoomExtentRead always does 20
     * loops whatever loopCount is. stt always holds the current tester, so shutdown can stop it.
     */
    private void singleThreadTests(int loopCount) throws IOException, ServiceException, InterruptedException, Exception {
        System.out.println("\nRandomSizeRead:");
        RandomSizeRead rsr = new RandomSizeRead();
        rsr.setDelay(0);
        rsr.setFormat("image/gif");
        rsr.setHeight(4000);
        rsr.setWidth(4000);
        rsr.setURL(url);
        rsr.setLoopCount(loopCount);
        stt = createSingleThreadTest(rsr);
        stt.start();
        stt.join();

        System.out.println("\nRandomRead:");
        // RandomRead is assignable to RandomSizeRead, so the same setters configure it.
        RandomSizeRead rr = new RandomRead();
        rr.setDelay(0);
        rr.setFormat("image/gif");
        rr.setHeight(4000);
        rr.setWidth(4000);
        rr.setURL(url);
        rr.setLoopCount(loopCount);
        stt = createSingleThreadTest(rr);
        stt.start();
        stt.join();


        System.out.println("\nRandomExtentRead:");  
        RandomExtentRead rer = new RandomExtentRead();
        rer.setDelay(0);
        rer.setFormat("image/gif");
        rer.setHeight(800);
        rer.setWidth(1200);
        rer.setURL(url);
        rer.setLoopCount(loopCount);
        stt = createSingleThreadTest(rer);
        stt.start();
        stt.join();

        
        System.out.println("\nRandomExtentRead (PNG):");  
        rer = new RandomExtentRead();
        // Distinct test IDs set the PNG and JPG runs apart from the GIF run of the same class.
        rer.setTestID("RandomExtentRead-png");
        rer.setDelay(0);
        rer.setFormat("image/png");
        rer.setHeight(800);
        rer.setWidth(1200);
        rer.setURL(url);
        rer.setLoopCount(loopCount);
        stt = createSingleThreadTest(rer);
        stt.start();
        stt.join();
        

        System.out.println("\nRandomExtentRead (JPG):");  
        rer = new RandomExtentRead();
        rer.setTestID("RandomExtentRead-jpg");
        rer.setDelay(0);
        rer.setFormat("image/jpg");
        rer.setHeight(800);
        rer.setWidth(1200);
        rer.setURL(url);
        rer.setLoopCount(loopCount);
        stt = createSingleThreadTest(rer);
        stt.start();
        stt.join();        

        System.out.println("\nRandomExtentDoubleRead:");
        RandomExtentDoubleRead redr = new RandomExtentDoubleRead();
        redr.setDelay(0);
        redr.setFormat("image/gif");
        redr.setHeight(800);
        redr.setWidth(1200);
        redr.setURL(url);
        redr.setLoopCount(loopCount);
        stt = createSingleThreadTest(redr);
        stt.start();
        stt.join();

        System.out.println("\nZoomExtentRead:");
        ZoomExtentRead zer = new ZoomExtentRead();
        zer.setDelay(0);
        zer.setFormat("image/gif");
        zer.setHeight(800);
        zer.setWidth(1200);
        zer.setURL(url);
        zer.setLoopCount(20);
        stt = createSingleThreadTest(zer);
        stt.start();
        stt.join();        
    }

    /**
     * Runs the same kinds of tests as the multi-thread modes in sequence. threadCount clients are
     * started threadDelay apart and each test is bounded by totalTime. The int arguments reach
     * MultiThreadTester unchanged, so they are taken as milliseconds, not the seconds used on the
     * command line.
     */
    private void multiThreadTests(int threadCount, int threadDelay, int totalTime) throws IOException, ServiceException, CloneNotSupportedException, InterruptedException {
        System.out.println("\nMultithread - ZoomExtentRead:");        
        ZoomExtentRead zer = new ZoomExtentRead();
        zer.setDelay(0);
        zer.setFormat("image/gif");
        zer.setHeight(800);
        zer.setWidth(1200);
        zer.setURL(url);
        zer.setLoopCount(20);
        mtt = createMultiThreadTest(zer, threadCount, threadDelay, totalTime);
        mtt.start();
        mtt.join();

        
        System.out.println("\nMultithread - RandomSizeRead:");
        RandomSizeRead rsr = new RandomSizeRead();
        rsr.setDelay(0);
        rsr.setFormat("image/gif");
        rsr.setHeight(4000);
        rsr.setWidth(4000);
        rsr.setURL(url);
        // A loop count of -1 is described as unlimited in the -n help text, which leaves totalTime
        // as the bound on the run.
        rsr.setLoopCount(-1);
        mtt = createMultiThreadTest(rsr, threadCount, threadDelay, totalTime);
        mtt.start();
        mtt.join();
        
        System.out.println("\nMultithread - RandomRead:");
        RandomRead rr = new RandomRead();
        rr.setDelay(0);
        rr.setFormat("image/gif");
        rr.setHeight(4000);
        rr.setWidth(4000);
        rr.setURL(url);
        rr.setLoopCount(-1);
        mtt = createMultiThreadTest(rr, threadCount, threadDelay, totalTime);
        mtt.start();
        mtt.join();
        
        System.out.println("\nMultithread - RandomExtentRead:");  
        RandomExtentRead rer = new RandomExtentRead();
        rer.setDelay(0);
        rer.setFormat("image/gif");
        rer.setHeight(800);
        rer.setWidth(1200);
        rer.setURL(url);
        rer.setLoopCount(-1);
        mtt = createMultiThreadTest(rer, threadCount, threadDelay, totalTime);
        mtt.start();
        mtt.join();
        
        System.out.println("\nMultithread - RandomExtentDoubleRead:");
        RandomExtentDoubleRead redr = new RandomExtentDoubleRead();
        redr.setDelay(0);
        redr.setFormat("image/gif");
        redr.setHeight(800);
        redr.setWidth(1200);
        redr.setURL(url);
        redr.setLoopCount(-1);
        mtt = createMultiThreadTest(redr, threadCount, threadDelay, totalTime);
        mtt.start();
        mtt.join();      
    }    

    /**
     * Stops the clients first and the statistics writer last, so the writer is still running while
     * the clients end. A second call is harmless for the writer: interrupting and joining a
     * finished thread returns at once.
     */
    private void shutdown() throws InterruptedException {
        if (stt != null) {
            stt.kill();
            stt.join();
        }
        if (mtt != null) {
            mtt.killAll();
            mtt.join();
        }
        if (writerThread != null) {
            System.out.println("Stop Stats writer thread:");
            writerThread.interrupt();
            System.out.println("before join");
            // Waits with no timeout until the writer's run returns after the interrupt.
            writerThread.join();
        }        
        System.out.println("Done.");
    }   
    
    /**
     * JVM shutdown hook that runs shutdown on whatever is still active. Exceptions are printed and
     * the closing 'done.' is still written.
     */
    class ShutdownInterceptor extends Thread {

        @Override
        public void run() {
            System.out.print("\nTerminating... ");            
            try {
                shutdown();                
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                System.out.println("done.");
            }
        }
       
    }
}
