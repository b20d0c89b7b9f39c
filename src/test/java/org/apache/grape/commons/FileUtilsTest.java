/*
 * Exercises FileUtils in a JUnit temporary folder: reading a whole file as bytes and as text,
 * deleting single entries or whole trees, and listing names that match a regular expression. The
 * delete methods report success as a boolean, and a refused or missing target gives false.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAFileAsBytesAndAsString() throws Exception {
        File file = tmp.newFile();
        // 5000 bytes with a different last byte show that the file is read to its very end.
        byte[] content = new byte[5000];
        Arrays.fill(content, (byte) 'x');
        content[4999] = 'y';
        Files.write(file.toPath(), content);
        assertArrayEquals(content, FileUtils.getFileContentAsBytes(file.getPath()));
        assertEquals(new String(content), FileUtils.getFileContentAsString(file));
    }

    @Test
    public void deletesAFileAnEmptyFolderOrAWholeFolder() throws Exception {
        File folder = tmp.newFolder("f");
        File file = new File(folder, "a.txt");
        Files.writeString(file.toPath(), "a");
        new File(folder, "sub").mkdir();
        // A folder that still holds a file and a subfolder is not deleted, so the call gives
        // false.
        assertFalse(FileUtils.deleteFileOrEmptyDirectory(folder));
        assertTrue(FileUtils.deleteFileOrEmptyDirectory(file.getPath()));
        // Once empty, the subfolder can be deleted.
        assertTrue(FileUtils.deleteFileOrEmptyDirectory(new File(folder, "sub")));
        Files.writeString(new File(tmp.newFolder("f", "deep"), "b.txt").toPath(), "b");
        // deleteDirectory removes the folder with its nested deep/b.txt, and a second call on the
        // missing folder gives false.
        assertTrue(FileUtils.deleteDirectory(folder.getPath()));
        assertFalse(folder.exists());
        assertFalse(FileUtils.deleteDirectory(folder));
    }

    @Test
    public void listsTheFilesMatchingARegularExpression() throws Exception {
        tmp.newFile("a1.csv");
        tmp.newFile("a22.csv");
        tmp.newFile("a1.csv.bak");
        // a1.csv.bak is not listed, so the expression must match the whole name.
        String[] names = FileUtils.listByRegExp(tmp.getRoot().getPath(), "a\\d+\\.csv");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a1.csv", "a22.csv"}, names);
        // listFilesByRegExp finds the same two files as the name listing.
        assertEquals(2, FileUtils.listFilesByRegExp(tmp.getRoot().getPath(), "a\\d+\\.csv").length);
    }
}
