/*
 * Checks the date parsing helpers against one local-time day built with GregorianCalendar, whose
 * months count from zero, so 11 is the twelfth month. Patterns are tried in order, and the first
 * that parses the text wins.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilsTest {

    private static final Date DAY = new GregorianCalendar(2026, 11, 10).getTime();

    @Test
    public void parsesByTheFirstFormatThatMatches() throws Exception {
        assertEquals(DAY, DateUtils.parseFromString("yyyy-MM-dd", "2026-12-10"));
        // The first pattern fails on this text and the second matches.
        assertEquals(DAY, DateUtils.parseFromString(new String[] {"dd.MM.yyyy", "yyyy-MM-dd"}, "2026-12-10"));
        try {
            DateUtils.parseFromString(new String[] {"dd.MM.yyyy"}, "10/12/2026");
            fail();
        } catch (ParseException ex) {
            // When no pattern matches, the ParseException names the text that was tried.
            assertEquals("None of passed abstract date formats is matched the string date '10/12/2026'", ex.getMessage());
        }
    }

    @Test
    public void parsesWithALocale() throws Exception {
        // Each format gives a pattern, then a language and an optional country, so the month name
        // is read in that language.
        String[][] formats = {{"d. MMMM yyyy", "cs", "CZ"}, {"d MMMM yyyy", "en"}};
        assertEquals(DAY, DateUtils.parseFromStringWithLocale(formats, "10. prosince 2026"));
        assertEquals(DAY, DateUtils.parseFromStringWithLocale(formats, "10 December 2026"));
        try {
            // Five elements exceed the limit of four, which is refused with a RuntimeException.
            DateUtils.parseFromStringWithLocale(new String[] {"d", "a", "b", "c", "e"}, "1");
            fail();
        } catch (RuntimeException ex) {
            assertEquals("The format array must has size from 1 to 4.", ex.getMessage());
        }
    }

    @Test
    public void parsesAW3CDate() throws Exception {
        // The +01:00 offset is applied, so the result is the instant one hour earlier in UTC.
        assertEquals(Date.from(Instant.parse("2026-12-10T14:30:00Z")), DateUtils.parseFromStringW3C("2026-12-10T15:30:00+01:00"));
    }
}
