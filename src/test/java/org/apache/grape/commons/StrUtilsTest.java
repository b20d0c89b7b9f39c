/*
 * Checks that StrUtils splits on a multi-character separator and turns null into null, and that it
 * joins arrays and lists with a separator, where an empty array gives an empty string.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class StrUtilsTest {

    @Test
    public void splitsAndJoins() {
        assertArrayEquals(new String[] {"a", "b", "c"}, StrUtils.splitToStringArray("a&&b&&c", "&&"));
        assertNull(StrUtils.splitToStringArray(null, ","));
        assertEquals("a, b", StrUtils.ArrayToString(new String[] {"a", "b"}, ", "));
        assertEquals("1;2", StrUtils.ArrayToString(Arrays.asList(1, 2), ";"));
        assertEquals("", StrUtils.ArrayToString(new String[0], ";"));
    }
}
