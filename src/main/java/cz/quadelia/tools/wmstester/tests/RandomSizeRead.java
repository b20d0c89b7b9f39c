package cz.quadelia.tools.wmstester.tests;

/**
 * Reads the whole layer as images of random size.
 */
public class RandomSizeRead extends AbstractWmsTester {

    @Override
    protected void nextRequest() {
        imageWidth = 1 + random.nextInt(width);
        imageHeight = 1 + random.nextInt(height);
    }
}
