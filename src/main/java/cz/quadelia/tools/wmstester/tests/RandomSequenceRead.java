/*
 * Moves the extent like a user browsing a map. The first request keeps the whole box that run set.
 * Each later request zooms in, pans or zooms out from the previous extent, chosen with equal
 * chance, and the result is then clamped inside the layers' box.
 */
package cz.quadelia.tools.wmstester.tests;

/**
 * Simulates a real user: starts at the whole layer, then randomly zooms in, moves or zooms out.
 */
public class RandomSequenceRead extends AbstractWmsTester {

    private boolean started = false;

    @Override
    protected void nextRequest() {
        if (!started) {
            started = true;
            return;
        }
        double w = extent[2] - extent[0];
        double h = extent[3] - extent[1];
        double cx = (extent[0] + extent[2]) / 2;
        double cy = (extent[1] + extent[3]) / 2;
        switch (random.nextInt(3)) {
            case 0: // zoom in
                w /= 2;
                h /= 2;
                break;
            case 1: // move
                // Pans by up to half the extent's size in each direction.
                cx += (random.nextDouble() - 0.5) * w;
                cy += (random.nextDouble() - 0.5) * h;
                break;
            default: // zoom out
                w = Math.min(w * 2, box[2] - box[0]);
                h = Math.min(h * 2, box[3] - box[1]);
        }
        // Clamps into the box. Example: box {0,0,100,100} and extent {80,80,100,100} zoomed out
        // give w 40 and cx 90, so minx = max(0, min(70, 60)) = 60.
        double minx = Math.max(box[0], Math.min(cx - w / 2, box[2] - w));
        double miny = Math.max(box[1], Math.min(cy - h / 2, box[3] - h));
        extent = new double[] {minx, miny, minx + w, miny + h};
    }
}
