package cz.quadelia.tools.wmstester.tests;

/**
 * Reads random extents as RandomExtentRead does, each one twice in a row.
 */
public class RandomExtentDoubleRead extends AbstractWmsTester {

    private boolean again = true;

    @Override
    protected void nextRequest() {
        again = !again;
        if (!again) {
            randomExtent();
        }
    }
}
