package cz.quadelia.tools.wmstester.tests;

/**
 * Zooms in on the centre of the layer, halving the extent with each request, and starts again after 10 steps.
 */
public class ZoomExtentRead extends AbstractWmsTester {

    static final int STEPS = 10;

    private int step = 0;

    @Override
    protected void nextRequest() {
        double scale = 1.0 / (1 << step) / 2;
        double cx = (box[0] + box[2]) / 2;
        double cy = (box[1] + box[3]) / 2;
        double dx = (box[2] - box[0]) * scale;
        double dy = (box[3] - box[1]) * scale;
        extent = new double[] {cx - dx, cy - dy, cx + dx, cy + dy};
        step = (step + 1) % STEPS;
    }
}
