/*
 * Exercises XmlUtils parsing, child-node lookup, serialization, validation by DTD and by XSD, and
 * JAXB marshalling. grape-test.dtd and grape-test.xsd come from the class path. Several cases
 * check that an external DTD or entity is never fetched, since fetching one would change the
 * parsed content.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlUtilsTest {

    /**
     * JAXB maps x to an attribute and the public label field to a child element by default.
     */
    @XmlRootElement(name = "point")
    public static class Point {
        @XmlAttribute
        public int x;
        public String label;
    }

    /** An internal DTD looser than grape-test.dtd. */
    private static final String LOOSE = "<!DOCTYPE a [<!ELEMENT a ANY><!ELEMENT c EMPTY>]>";

    @Test
    public void parsesWithoutFetchingExternalEntitiesOrDtds() throws Exception {
        // The external DTD sits on unreachable port 1 and the entity names a local file; a text
        // content of exactly "1" shows neither was loaded and the entity expanded to nothing.
        String xml = "<!DOCTYPE a SYSTEM 'http://127.0.0.1:1/a.dtd' [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><a>&x;<b>1</b></a>";
        assertEquals("1", XmlUtils.parseDocument(xml).getDocumentElement().getTextContent());
        assertEquals("1", XmlUtils.parseDocument(xml.getBytes()).getDocumentElement().getTextContent());
    }

    @Test
    public void findsChildNodesByTagName() throws Exception {
        Element root = XmlUtils.parseDocument("<a><b>1</b><c/><b>2</b><d><e/></d></a>").getDocumentElement();
        // Both b children come back in document order, so item(1) is the one holding "2".
        assertEquals(2, XmlUtils.getNodeByTagName(root, "b").getLength());
        assertEquals("2", XmlUtils.getNodeByTagName(root, "b").item(1).getTextContent());
        assertEquals("c", XmlUtils.getUniqueNodeByTagName(root, "c").getNodeName());
        // e exists only under d, so a null result shows the lookup searches direct children alone.
        assertNull(XmlUtils.getUniqueNodeByTagName(root, "e"));
        try {
            // Two b children make the unique lookup throw, and the message names the tag.
            XmlUtils.getUniqueNodeByTagName(root, "b");
            fail();
        } catch (UniqueException ex) {
            assertEquals("Required node with name 'b' is not unique.", ex.getMessage());
        }
    }

    @Test
    public void writesANewDocument() throws Exception {
        Document doc = XmlUtils.createEmptyDocument();
        doc.appendChild(doc.createElement("r")).appendChild(doc.createTextNode("a<b"));
        // Only the end is compared because a declaration may come first; the "<" in the text node
        // is written escaped.
        assertTrue(XmlUtils.toXMLString(doc).endsWith("<r>a&lt;b</r>"));
    }

    @Test
    public void validatesByTheGivenDtdAndByXsdFromTheClassPath() throws Exception {
        // The DTD is passed as a resource URL, while the XSD is passed by resource name.
        String dtd = getClass().getResource("/grape-test.dtd").toString();
        assertTrue(XmlUtils.xmlValidationByDtd("<a><b>1</b></a>".getBytes(), dtd));
        assertTrue(XmlUtils.xmlValidationByXsd("<a><b>1</b><b>2</b></a>".getBytes(), "grape-test.xsd"));
        // The first case carries its own looser DTD, yet validation against the given DTD must
        // still reject c; the second fails the XSD because b is not numeric. The loop chooses the
        // validator by the leading "<!".
        for (String invalid : new String[] {LOOSE + "<a><c/></a>", "<a><b>x</b></a>"}) {
            try {
                if (invalid.startsWith("<!")) {
                    XmlUtils.xmlValidationByDtd(invalid.getBytes(), dtd);
                } else {
                    XmlUtils.xmlValidationByXsd(invalid.getBytes(), "grape-test.xsd");
                }
                fail(invalid);
            } catch (SAXException ex) {
            }
        }
        // The temp file holds "1", which would make b valid; a SAXException therefore shows the
        // entity was not read.
        String one = Files.writeString(Files.createTempFile("one", ".txt"), "1").toUri().toString();
        try {
            XmlUtils.xmlValidationByXsd(("<!DOCTYPE a [<!ENTITY x SYSTEM '" + one + "'>]><a><b>&x;</b></a>").getBytes(), "grape-test.xsd");
            fail("external entity read");
        } catch (SAXException ex) {
        }
    }

    @Test
    public void marshallsAndUnmarshallsAnAnnotatedClass() throws Exception {
        Point p = new Point();
        p.x = 3;
        p.label = "top";
        String xml = XmlUtils.marshall(p);
        // Uses contains because a declaration precedes the element.
        assertTrue(xml, xml.contains("<point x=\"3\"><label>top</label></point>"));
        Point q = XmlUtils.unmarshall(Point.class, xml);
        assertEquals(3, q.x);
        assertEquals("top", q.label);
    }
}
