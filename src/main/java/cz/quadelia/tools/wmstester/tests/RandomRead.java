package cz.quadelia.tools.wmstester.tests;

/**
 * Reads random extents as images of random size.
 */
public class RandomRead extends RandomSizeRead {

    @Override
    protected void nextRequest() {
        super.nextRequest();
        randomExtent();
    }
}
