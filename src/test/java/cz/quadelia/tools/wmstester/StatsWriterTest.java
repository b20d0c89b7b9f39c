/*
 * Feeds five hand-built items to a StatsWriter running on its own thread, then checks the four CSV
 * files it writes under the path prefix id: one row per item, overall averages, averages per slate
 * of 1000 ms, and averages per thread count. Times are offsets from T0, so the expected slate
 * boundaries can be read straight from the calls. Items go in through add, the writer drains its
 * queue, and interrupting the thread ends the run so the files can be read.
 */
package cz.quadelia.tools.wmstester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long T0 = 1700000000000L;

    private StatsWriter sw = new StatsWriter();
    private String id;

    /**
     * Builds an item through createItem with the current id, which gives the prefix of the output
     * file names, and hands it to the writer.
     */
    private void add(long start, long finish, OperationResult map, OperationResult image, long mapTime, long imageTime,
            int threads, boolean killed) {
        StatsItem item = sw.createItem(StatsItem.class, id);
        item.setStart(T0 + start);
        item.setFinish(T0 + finish);
        item.setMapResponseResult(map);
        item.setMapImageResult(image);
        item.setGetMapResponseTime(mapTime);
        item.setGetMapImageTime(imageTime);
        item.setThreadCount(threads);
        item.setKilled(killed);
        sw.add(item);
    }

    private List<String> lines(String suffix) throws Exception {
        return Files.readAllLines(new File(id + suffix + ".csv").toPath());
    }

    @Test
    public void writesRowsAverageTimeSlatesAndThreadCounts() throws Exception {
        id = tmp.getRoot() + "/t";
        sw.setSlatePeriod(1000);
        Thread thread = new Thread(sw);
        thread.start();
        add(0, 120, OperationResult.OK, OperationResult.OK, 100, 20, 1, false);
        add(500, 840, OperationResult.OK, OperationResult.OK, 300, 40, 1, false);
        add(1100, 1200, OperationResult.IOError, OperationResult.IOError, 5, 0, 2, false);
        add(1300, 1400, OperationResult.OK, OperationResult.ServiceError, 7, 0, 2, false);
        add(2500, 2700, OperationResult.OK, OperationResult.OK, 200, 0, 2, true);
        // Waits until the writer has taken every item, then gives it 300 ms to write the last one
        // before it is interrupted.
        while (!sw.queue.isEmpty()) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        thread.interrupt();
        thread.join();

        // A header plus five rows, and the last row is the killed item with thread count 2.
        assertEquals(6, lines("").size());
        assertTrue(lines("").get(5).contains(";true;2;"));

        List<String> avg = lines("-avg");
        assertEquals("TestID;ThreadID;Killed;ThreadCount;Start;Finish;OK;IOError;ServiceError;Total;AvgGetMap;AvgGetImage;AvgTotal;AvgThreads;",
                avg.get(0));
        assertTrue(avg.get(1), avg.get(1).startsWith(id + "-avg;"));
        // Items 1, 2 and 5 are OK, item 3 is an IOError and item 4 a ServiceError, out of 5. The
        // averages are over the OK items: GetMap (100+300+200)/3 = 200, GetImage (20+40+0)/3 = 20,
        // total 220.
        assertTrue(avg.get(1), avg.get(1).endsWith(";3;1;1;5;200;20;220;1"));

        // a slate closes with the item that finishes more than a period after the slate's start
        List<String> slate = lines("-slate");
        assertEquals(4, slate.size());
        // The first slate takes items 1 to 3: 2 OK, 1 IOError, 3 in total, with GetMap (100+300)/2
        // = 200, GetImage (20+40)/2 = 30 and total 230.
        assertTrue(slate.get(1), slate.get(1).startsWith("1200;" + id + "-avg;"));
        assertTrue(slate.get(1), slate.get(1).endsWith(";2;1;0;3;200;30;230;1"));
        assertTrue(slate.get(2), slate.get(2).startsWith("1400;"));
        // The second slate counts one OK item and one ServiceError out of two, and its GetImage
        // average is left empty.
        assertTrue(slate.get(2), slate.get(2).endsWith(";1;0;1;2;200;;200;2"));

        // killed requests are left out of the counts by active clients
        List<String> threads = lines("-thread");
        assertEquals(4, threads.size());
        assertTrue(threads.get(1), threads.get(1).endsWith(";2;0;0;2;200;30;230;1"));
        // Thread count 2 leaves items 3 and 4 after the killed item is dropped: no OK, one
        // IOError, one ServiceError, so all three averages are empty.
        assertTrue(threads.get(2), threads.get(2).endsWith(";0;1;1;2;;;;2"));
    }
}
