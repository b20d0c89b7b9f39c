/*
 * Checks ParamsParser's table-driven option parsing, with typed values, defaults and set flags. It
 * also checks the messages the LocalWms program prints for bad options.
 */
package org.apache.grape.commons.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.quadelia.tools.wmstester.LocalWms;

import org.apache.grape.commons.ValueException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParamsParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesTypedValuesAndGivesDefaults() throws Exception {
        ParamsParser parser = new ParamsParser();
        // Each row is an eight-item array; here -r takes two values converted to Long, -q takes
        // none and becomes a Boolean, and -s has a default of 1.5.
        parser.setParams(new Object[][] {
            {"-s", "--scale", "Scale", 1.5, false, 1, ParamsParser.ParamType.ptDouble, null},
            {"-r", "--range", "Range", null, true, 2, ParamsParser.ParamType.ptLong, null},
            {"-q", null, "Quiet", false, false, 0, ParamsParser.ParamType.ptBoolean, new String[][] {{"-x"}, {"-r"}}},
            {"-x", null, "X", "none", false, 1, ParamsParser.ParamType.ptString, null}});
        parser.parse(new String[] {"--range", "3", "40", "-q"});
        // The long name "--range" fills the param that is then read by its short name: "3" and
        // "40" become {3L, 40L}.
        assertArrayEquals(new Long[] {3L, 40L}, (Object[]) parser.getParamValue("-r"));
        assertEquals(Boolean.TRUE, parser.getParamValue("-q"));
        // An unset param gives its default, found here by its long name, while isSet stays false.
        assertEquals(1.5, parser.getParamValue("--scale"));
        assertFalse(parser.isSet("-s"));
        assertTrue(parser.isSet("-r"));
        // A second parse on the same parser takes new arguments, so -s now holds 0.25.
        parser.parse(new String[] {"-r", "1", "2", "-s", "0.25"});
        assertEquals(0.25, parser.getParamValue("-s"));
    }

    @Test(expected = ValueException.class)
    public void refusesAParamWithoutItsEightItems() throws Exception {
        // A row of three items is refused with ValueException.
        new ParamsParser().setParams(new Object[][] {{"-a", "--a", "A"}});
    }

    /** Main's options, parsed in a child JVM: each error prints a message and ends the program. */
    @Test
    public void errorsEndTheProgramWithTheirMessage() throws Exception {
        // Only the start of the output is compared for an unknown name.
        assertTrue(LocalWms.run(tmp.getRoot(), "-e", "http://x", "-z").startsWith("Unknown paramater name '-z'"));
        assertEquals("ERROR: Missing argument to '-e'", LocalWms.run(tmp.getRoot(), "-e").trim());
        // The text after the arrow is the message from parsing "ten" as a number.
        assertEquals("ERROR: Invalid argument for param '-n' --> For input string: \"ten\"",
                LocalWms.run(tmp.getRoot(), "-e", "http://x", "-n", "ten").trim());
        assertEquals("ERROR: Mandatory param '-e' is missing", LocalWms.run(tmp.getRoot(), "-n", "1").trim());
        // The missing dependency groups are printed, here the single group holding -p.
        assertEquals("ERROR: Dependency for '-u' param are missing: [[-p]]",
                LocalWms.run(tmp.getRoot(), "-e", "http://x", "-u", "tester").trim());
    }
}
