/*
 * Checks that merge joins arrays in order, both into a new byte array and into a given String
 * array of length 3, and that toArray fills a given array with a map's values.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void mergesArraysAndCopiesAMapsValues() {
        assertArrayEquals(new byte[] {1, 2, 3}, ArrayUtils.merge(new byte[] {1}, new byte[] {2, 3}));
        assertArrayEquals(new String[] {"a", "b", "c"},
                ArrayUtils.merge(new String[3], new String[] {"a", "b"}, new String[] {"c"}));
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("x", 1);
        map.put("y", 2);
        Integer[] values = ArrayUtils.toArray(new Integer[2], map);
        // HashMap order is not defined, so the values are sorted before comparing.
        Arrays.sort(values);
        assertArrayEquals(new Integer[] {1, 2}, values);
    }
}
