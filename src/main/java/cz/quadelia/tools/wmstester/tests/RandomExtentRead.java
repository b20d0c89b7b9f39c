package cz.quadelia.tools.wmstester.tests;

/**
 * Reads random extents of the image's aspect ratio from the whole layer.
 */
public class RandomExtentRead extends AbstractWmsTester {

    @Override
    protected void nextRequest() {
        randomExtent();
    }
}
