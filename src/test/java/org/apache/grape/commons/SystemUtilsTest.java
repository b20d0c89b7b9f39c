/*
 * typeCast returns the same object when it is an instance of the given type or a supertype of it,
 * and null for another type or a null object.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SystemUtilsTest {

    @Test
    public void castsOnlyToATypeTheObjectHas() {
        Object text = "text";
        assertSame(text, SystemUtils.typeCast(CharSequence.class, text));
        assertNull(SystemUtils.typeCast(Integer.class, text));
        assertNull(SystemUtils.typeCast(String.class, null));
    }
}
