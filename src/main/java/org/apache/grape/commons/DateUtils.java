/*
 * Parses date strings into Date objects with SimpleDateFormat, trying either one pattern or a list
 * of candidate patterns. Each list overload returns the first successful parse. A ParseException
 * is thrown only after every candidate has failed. Locale-aware variants describe each candidate
 * as a small array of pattern plus locale parts. A separate entry point handles W3C/XML Schema
 * date-time text by turning its parse failures into ParseException with offset 0.
 */
package org.apache.grape.commons;

import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    
    private static final String PARSE_FROM_STRING_EXP_1 = "None of passed abstract date formats is matched the string date '%s'";
        
    public static Date parseFromString(String format, String value) throws java.text.ParseException {
        
        DateFormat formatter = new SimpleDateFormat(format);
        // DateFormat.parse(String) reads from the start of the text and may stop before its end,
        // so trailing characters after a matching prefix are ignored. Parsing is lenient by
        // default.
        return formatter.parse(value);
    }
    
    public static Date parseFromString(String[] formats, String value) throws ParseException {
        
        // Order matters: an earlier, looser pattern that happens to parse the value wins over a
        // later, more exact one.
        for (String format: formats) {
            try {
                return parseFromString(format, value);
            }
            catch(ParseException ex){
                // try the next format
            }
        }
        // Reached only when no format parsed the value; an empty formats array comes straight
        // here.
        throw new ParseException(String.format(PARSE_FROM_STRING_EXP_1, value), 0);
    }

    /**
     * Element 0 is the pattern and elements 1 to 3 are the language, country and variant passed to
     * Locale. For example {"dd MMM yyyy", "de", "DE"} parses month names with Locale("de", "DE").
     */
    public static Date parseFromStringWithLocale(String[] format, String value) throws ParseException{
        
        DateFormat formatter = null;
                        
        Locale locale = null;
        
        switch(format.length){
            case 1:
                formatter = new SimpleDateFormat(format[0]);
                break;
            case 2:
                locale = new Locale(format[1]);
                formatter = new SimpleDateFormat(format[0], locale);
                break;
            case 3:
                locale = new Locale(format[1], format[2]);
                formatter = new SimpleDateFormat(format[0], locale);
                break;
            case 4:
                locale = new Locale(format[1], format[2], format[3]);
                formatter = new SimpleDateFormat(format[0], locale);
                break;
            default:
                // This is an unchecked exception, so the array overload below does not catch it
                // and stops at the first badly sized entry instead of trying the rest.
                throw new RuntimeException("The format array must has size from 1 to 4.");
        }

        return formatter.parse(value);        
    }
    
    public static Date parseFromStringWithLocale(String[][] formats, String value) throws ParseException{
        for(String[] frm: formats){
            try {
                return parseFromStringWithLocale(frm, value);
            }
            catch(ParseException ex){
                // try the next format
            }
        }
        throw new ParseException(String.format(PARSE_FROM_STRING_EXP_1, value), 0);
    }
    
    public static Date parseFromStringW3C(String value) throws ParseException{
        try {
            // The value is read in XML Schema lexical form and converted through a
            // GregorianCalendar to epoch milliseconds. An offset in the text takes part in the
            // conversion.
            long ms  = XMLGregorianCalendarImpl.parse(value).toGregorianCalendar().getTimeInMillis();
            return new Date(ms);
        } catch (IllegalArgumentException ex) {
            // Malformed text surfaces from parse as IllegalArgumentException; rethrowing keeps the
            // same checked exception as the other parsers.
            throw new ParseException(ex.getMessage(), 0);
        }
    }
}
