/*
 * Loads Properties either from a file-system path or from the context class loader's classpath.
 * Every failure becomes an unchecked MissingResourceException keyed by the given name.
 * loadFromFullPath delegates to the private file loader and catches whatever it throws. It then
 * rethrows a new exception with its own "FromFullPath" message, so callers never see the loader's
 * more specific message.
 */
package org.apache.grape.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Works with properties
 *
 */
public final class PropertiesHelper {

    
    public static Properties loadFromFullPath(String propertyFileName) throws MissingResourceException{
        Properties properties = new Properties();
        try {            
            properties = loadPropertiesFromFile(propertyFileName);
        } catch (Exception e) {
            throw new MissingResourceException("FromFullPath: Cannot handle '" + propertyFileName+"' as file.", propertyFileName, "");
        }
        return properties;
    }

    public static Properties loadFromClassPath(String fileName) throws MissingResourceException {
        Properties properties = new Properties();
        try {
            // getResourceAsStream gives null for an unknown resource; load(null) then throws
            // NullPointerException, which the outer catch turns into MissingResourceException.
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
            try {
                properties.load(in);
            } finally {
                // The null check keeps the finally block from throwing a second exception when the
                // resource was not found.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            throw new MissingResourceException("FromClassPath: Cannot handle '" + fileName + "' as file.", fileName, "");
            
        }
        return properties;
    }

    /**
     * Loads properties from a file on the file system
     *
     * @param propertyFileName path of the properties file
     * @return loaded properties file
     */
    private static Properties loadPropertiesFromFile(String propertyFileName) throws MissingResourceException {
        Properties properties = new Properties();
        try {
            File pFile = new File(propertyFileName);
            // A missing path, a directory or an unreadable file fails here and is reported by the
            // FileNotFoundException branch.
            InputStream in = new FileInputStream(pFile);
            try {
                properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (FileNotFoundException e) {
            throw new MissingResourceException("File not found: " + propertyFileName + ".", propertyFileName, "");
        } catch (IOException e) {
            throw new MissingResourceException("No properties file named " + propertyFileName + " found in classpath.", propertyFileName, "");
        } catch (NullPointerException e) {
            // Reached when propertyFileName is null, because the File constructor rejects a null
            // path.
            throw new MissingResourceException("Filename was null: " + propertyFileName + ".", propertyFileName, "");
        }
        return properties;
    }
}
