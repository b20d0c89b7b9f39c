/*
 * Checks whole-stream reading, and the pattern-driven readUntil and skipUntil that consume one
 * Reader step by step, each call continuing where the last one stopped.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class StreamUtilsTest {

    @Test
    public void readsAStreamAsString() throws Exception {
        assertEquals("stream", StreamUtils.getStreamContentAsString(new ByteArrayInputStream("stream".getBytes())));
    }

    @Test
    public void readsAndSkipsUntilAPattern() throws Exception {
        StringReader in = new StringReader("HEAD\r\n\r\nxxxx--end--body--end--tail");
        // The returned text includes the pattern itself.
        assertEquals("HEAD\r\n\r\n", new String(StreamUtils.readUntil(in, "\r\n\r\n")));
        // Skips "xxxx--end--", so the next read starts at "body".
        StreamUtils.skipUntil(in, "--end--");
        assertEquals("body--end--", new String(StreamUtils.readUntil(in, "--end--")));
        try {
            // With a limit of 5, eight characters containing no "--" overflow the buffer.
            StreamUtils.readUntil(new StringReader("abcdefgh"), "--", 5);
            fail();
        } catch (BufferOverflowException ex) {
        }
        try {
            // Only "tail" remains, with no pattern, so reading hits the end of the input.
            StreamUtils.readUntil(in, "--end--");
            fail();
        } catch (IOException ex) {
            assertEquals("Unexpected end of file", ex.getMessage());
        }
        try {
            StreamUtils.skipUntil(new StringReader("abc"), "--");
            fail();
        } catch (IOException ex) {
        }
    }
}
