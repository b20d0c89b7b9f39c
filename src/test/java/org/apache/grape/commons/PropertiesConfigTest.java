/*
 * Tests PropertiesConfig's static registry of loaded files, where a lookup takes the config-folder
 * copy first, then the working-folder copy, then the class-path copy. Each test writes the two
 * disk copies and names the system property that holds the config folder. Teardown unloads both
 * file names and points the lookup back at the "configPath" property, so the static state does not
 * carry into the next test.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.MissingResourceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * grape-test.properties stands on the class path, in the working folder and in the configPath folder.
 */
public class PropertiesConfigTest {

    private static final String NAME = "grape-test.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File working = new File(NAME);
    private File config;

    @Before
    public void writeFiles() throws Exception {
        // The relative File resolves against the JVM working directory; work.only exists only in
        // this copy, so reading it shows the lookup falls through to this layer.
        Files.writeString(working.toPath(), "key=working\nwork.only=2\n");
        config = new File(tmp.getRoot(), NAME);
        Files.writeString(config.toPath(), "key=config\n");
        // The folder goes into a system property, and PropertiesConfig is then told which property
        // name to read it from.
        System.setProperty("grapeConfig", tmp.getRoot().getPath());
        PropertiesConfig.setConfigPathProperty("grapeConfig");
    }

    @After
    public void unload() {
        // The working copy lives outside the temporary folder, so the rule does not remove it and
        // it is deleted here.
        working.delete();
        // Unloading both names lets the next test's first load return true again.
        PropertiesConfig.uload(NAME);
        PropertiesConfig.uload("other.properties");
        PropertiesConfig.setConfigPathProperty("configPath");
    }

    @Test
    public void getsByPriorityThenRemovesSetsSavesAndReloads() throws Exception {
        assertTrue(PropertiesConfig.load(NAME));
        // A second load of an already loaded name returns false.
        assertFalse(PropertiesConfig.load(NAME));
        // Trace of the priority: key is "config" in the config folder and "working" in the working
        // folder, so the config copy wins; work.only and cp.only each exist in one layer only.
        assertEquals("config", PropertiesConfig.getProperty("key", NAME));
        assertEquals("2", PropertiesConfig.getProperty("work.only", NAME));
        assertEquals("1", PropertiesConfig.getProperty("cp.only", NAME));
        assertTrue(PropertiesConfig.removeProperty("key", NAME));
        // Removing the key affects only the config layer, so the same lookup now falls through to
        // the working copy.
        assertEquals("working", PropertiesConfig.getProperty("key", NAME));

        PropertiesConfig.setProperty("added", "3", NAME);
        PropertiesConfig.save(NAME);
        String saved = Files.readString(config.toPath());
        // After save, the config-folder file holds the added entry and no longer holds the removed
        // key.
        assertTrue(saved, saved.contains("added=3") && !saved.contains("key="));

        Files.writeString(config.toPath(), "key=again\n");
        // Reload rereads the file from disk, so "added", which the new file lacks, is gone; a
        // lookup without a file name works because only one file is loaded.
        PropertiesConfig.reload(NAME);
        assertEquals("again", PropertiesConfig.getProperty("key"));
        assertNull(PropertiesConfig.getProperty("added", NAME));
    }

    @Test
    public void twoLoadedFilesMakeTheCallsWithoutAFileNameAmbiguous() throws Exception {
        Files.writeString(new File(tmp.getRoot(), "other.properties").toPath(), "key=other\n");
        PropertiesConfig.load(NAME);
        PropertiesConfig.load("other.properties");
        try {
            // With two files loaded, a call without a file name cannot pick one and throws
            // DuplicitPropertiesException, for reads and writes alike.
            PropertiesConfig.getProperty("key");
            fail();
        } catch (DuplicitPropertiesException ex) {
        }
        try {
            PropertiesConfig.setProperty("key", "x");
            fail();
        } catch (DuplicitPropertiesException ex) {
        }
    }

    @Test(expected = MissingResourceException.class)
    public void aMissingFileIsAMissingResource() {
        // No layer holds this name, so construction fails.
        new PropertiesConfig("missing.properties");
    }
}
