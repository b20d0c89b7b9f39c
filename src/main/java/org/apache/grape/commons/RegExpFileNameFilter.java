/*
 * Accepts a file name only when the whole name matches the compiled regular expression, ignoring
 * the directory. For example, ".*\\.txt" accepts "a.txt" but rejects "a.txt.bak".
 */
package org.apache.grape.commons;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FileNameFilter realization for File class method listFiles
 */
class RegExpFileNameFilter implements FilenameFilter {
    
    private final Pattern pattern;
    private final String regExpName;
    
    public RegExpFileNameFilter(String regExpName){
        this.regExpName = regExpName;
        // Compiled once in the constructor; an invalid expression throws PatternSyntaxException
        // here rather than during listing.
        pattern = Pattern.compile(regExpName);
    }

    @Override
    public boolean accept(File directory, String filename) {
        Matcher matcher = pattern.matcher(filename);
        return matcher.matches();
    }
}
