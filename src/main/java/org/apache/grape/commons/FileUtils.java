/*
 * Static helpers for reading whole files, deleting files or directory trees, and listing a
 * directory through a name filter. Each String overload wraps the path in a File and delegates to
 * the File overload, so both forms behave the same. Reading opens the stream here, hands it to
 * StreamUtils for the bytes, and closes it in a finally block.
 */
package org.apache.grape.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    public static String getFileContentAsString(String fileName) throws FileNotFoundException, IOException {
        File file = new File(fileName);
        return getFileContentAsString(file);
    }

    public static String getFileContentAsString(File file) throws FileNotFoundException, IOException {
        byte[] bytes = getFileContentAsBytes(file);
        // The String constructor decodes with the platform default charset, so the same file can
        // give different text on hosts with different defaults.
        return new String(bytes);
    }

    public static byte[] getFileContentAsBytes(String fileName) throws FileNotFoundException, IOException {
        File file = new File(fileName);
        return getFileContentAsBytes(file);
    }

    public static byte[] getFileContentAsBytes(File file) throws FileNotFoundException, IOException {
        // A missing or unreadable file throws FileNotFoundException here, before the try, so there
        // is no stream to close in that case.
        FileInputStream fis = new FileInputStream(file);
        try {
            return StreamUtils.getStreamContentAsBytes(fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // A failed close is only logged, so it never replaces the returned bytes or an
                    // exception already thrown by the read.
                    logger.warn(ex.getMessage() + "[file=" + file.getAbsolutePath() + "]");
                }
            }
        }
    }

    public static boolean deleteFileOrEmptyDirectory(File path) {
        return delete(path, false);
    }

    public static boolean deleteFileOrEmptyDirectory(String path) {
        return delete(path, false);
    }

    public static boolean deleteDirectory(File path) {
        return delete(path, true);
    }

    public static boolean deleteDirectory(String path) {
        return delete(path, true);
    }

    public static boolean delete(String path, boolean recursive) {
        File file = new File(path);
        return delete(file, recursive);
    }
    
    public static boolean delete(File path, boolean recursive) {
        // Stays false when the path does not exist, so a missing path reports failure rather than
        // success.
        boolean result = false;
        if (path.exists()) {
            // The first attempt removes a file or an empty directory directly; with recursive
            // false a non-empty directory is left in place and false is returned.
            result = path.delete();
            if (!result && recursive && path.isDirectory()) {
                // empty the directory first, then retry
                File[] children = path.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Each child's result is ignored; if any child survives, the retry below
                        // fails. Example: a directory holding one undeletable file gives false
                        // here and false from the retry.
                        delete(child, recursive);
                    }
                }
                result = path.delete();
            }
        }
        return result;        
    }
    /**
     * Retrieve pathname which matchs template as a regular exopression.
     * @param regExpTemplate such a pattern what could be match with file name.
     * @return Array[File] return pointers on existing files if found some one else return zero size array,
     *         or null if dirPath is not a readable directory
     */
    public static File[] listFilesByRegExp(String dirPath, String regExpTemplate) {
        File folder = new File(dirPath);
        // listFiles returns null when dirPath is not a directory or the listing fails, as the
        // javadoc above states.
        return folder.listFiles(new RegExpFileNameFilter(regExpTemplate));
    }
    
    public static String[] listByRegExp(String dirPath, String regExpTemplate) {
        File folder = new File(dirPath);
        // Same filter as listFilesByRegExp, but yields bare names rather than File objects, with
        // the same null result.
        return folder.list(new RegExpFileNameFilter(regExpTemplate));
    }
}
