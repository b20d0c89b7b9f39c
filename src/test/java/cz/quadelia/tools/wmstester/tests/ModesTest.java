/*
 * Calls each mode's nextRequest directly, with no network, after prepare has set a 20 by 10 box,
 * the whole box as the starting extent, a 400 by 100 image and a seeded Random. The checks cover
 * what every random mode must keep: an extent inside the box with positive width and height, and
 * for the random-extent modes an extent with the image's aspect ratio.
 */
package cz.quadelia.tools.wmstester.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/**
 * The extents and image sizes each mode requests, always within the layers' box.
 */
public class ModesTest {

    /**
     * 20 wide and 10 high, centred on 20,45.
     */
    private static final double[] BOX = {10, 40, 30, 50};

    private static <T extends AbstractWmsTester> T prepare(T tester) {
        tester.setWidth(400);
        tester.setHeight(100);
        tester.box = BOX;
        tester.extent = BOX.clone();
        tester.imageWidth = 400;
        tester.imageHeight = 100;
        // A fixed seed makes the random modes repeat the same sequence on every run.
        tester.random = new Random(1);
        return tester;
    }

    private static void assertWithinBox(double[] e) {
        assertTrue(e[0] >= BOX[0] && e[1] >= BOX[1] && e[2] <= BOX[2] && e[3] <= BOX[3]);
        assertTrue(e[0] < e[2] && e[1] < e[3]);
    }

    private static void assertAspect(AbstractWmsTester t) {
        // For a 400 by 100 image the extent must be four times as wide as it is high, within 1e-9.
        assertEquals((double) t.imageWidth / t.imageHeight, (t.extent[2] - t.extent[0]) / (t.extent[3] - t.extent[1]), 1e-9);
    }

    @Test
    public void randomExtentKeepsTheImageAspectWithinTheBox() {
        RandomExtentRead t = prepare(new RandomExtentRead());
        Set<Double> widths = new HashSet<Double>();
        for (int i = 0; i < 200; i++) {
            t.nextRequest();
            assertWithinBox(t.extent);
            assertAspect(t);
            assertEquals(400, t.imageWidth);
            widths.add(t.extent[2] - t.extent[0]);
        }
        // 200 distinct widths in 200 calls show that each call picks a new extent.
        assertEquals(200, widths.size());
    }

    @Test
    public void randomSizeReadsTheWholeBoxAtRandomSizes() {
        RandomSizeRead t = prepare(new RandomSizeRead());
        Set<Integer> sizes = new HashSet<Integer>();
        for (int i = 0; i < 200; i++) {
            t.nextRequest();
            assertArrayEquals(BOX, t.extent, 0);
            assertTrue(t.imageWidth >= 1 && t.imageWidth <= 400 && t.imageHeight >= 1 && t.imageHeight <= 100);
            // height is at most 100, so width*1000+height encodes each pair uniquely.
            sizes.add(t.imageWidth * 1000 + t.imageHeight);
        }
        assertTrue(sizes.size() > 100);
    }

    @Test
    public void randomReadGivesRandomSizesAndExtents() {
        RandomRead t = prepare(new RandomRead());
        for (int i = 0; i < 200; i++) {
            t.nextRequest();
            assertWithinBox(t.extent);
            assertAspect(t);
        }
    }

    @Test
    public void randomExtentDoubleReadRequestsEachExtentTwice() {
        RandomExtentDoubleRead t = prepare(new RandomExtentDoubleRead());
        double[] previous = null;
        for (int i = 0; i < 20; i++) {
            t.nextRequest();
            double[] first = t.extent;
            t.nextRequest();
            assertArrayEquals(first, t.extent, 0);
            // This compares references: the next pair must get a new array, while the two requests
            // of a pair share one.
            assertTrue(previous != first);
            assertWithinBox(first);
            previous = first;
        }
    }

    @Test
    public void zoomHalvesTheExtentOnTheCentreAndStartsAgainAfterTenSteps() {
        ZoomExtentRead t = prepare(new ZoomExtentRead());
        for (int i = 0; i < 25; i++) {
            t.nextRequest();
            // i=0 gives half=10, the whole box 10,40 to 30,50; i=1 gives 15,42.5 to 25,47.5; i=10
            // returns to half=10, as step wraps after ten.
            double half = 10.0 / (1 << (i % 10));
            assertArrayEquals(new double[] {20 - half, 45 - half / 2, 20 + half, 45 + half / 2}, t.extent, 1e-12);
        }
    }

    @Test
    public void sequenceStartsAtTheBoxThenZoomsMovesAndZoomsOut() {
        RandomSequenceRead t = prepare(new RandomSequenceRead());
        t.nextRequest();
        assertArrayEquals(BOX, t.extent, 0);
        Set<String> steps = new HashSet<String>();
        for (int i = 0; i < 30; i++) {
            double[] before = t.extent;
            t.nextRequest();
            assertWithinBox(t.extent);
            double ratio = (t.extent[2] - t.extent[0]) / (before[2] - before[0]);
            // The sequence keeps the box's 2:1 aspect, not the image's 4:1.
            assertEquals(2, (t.extent[2] - t.extent[0]) / (t.extent[3] - t.extent[1]), 1e-9);
            // The width ratio sorts each step: 0.5 is a zoom in, above 1 up to 2 a zoom out, and
            // exactly 1 a move, or "clamped" when the corner stayed put.
            if (Math.abs(ratio - 0.5) < 1e-9) {
                steps.add("in");
            } else if (ratio > 1 + 1e-9) {
                assertTrue(ratio <= 2 + 1e-9);
                steps.add("out");
            } else {
                assertEquals(1, ratio, 1e-9);
                steps.add(before[0] != t.extent[0] || before[1] != t.extent[1] ? "move" : "clamped");
            }
        }
        assertTrue(steps.toString(), steps.containsAll(java.util.Arrays.asList("in", "out", "move")));
    }
}
