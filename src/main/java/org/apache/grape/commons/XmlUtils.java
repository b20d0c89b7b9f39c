package org.apache.grape.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Some utility functions
 * 
 */
public final class XmlUtils {

	public static Document createEmptyDocument()
			throws ParserConfigurationException {
		DocumentBuilder parser = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		return parser.newDocument();
	}

	/**
	 * Converts a node into string representation.
	 * 
	 * @param node
	 *            XML node.
	 * @return string representation of XML node.
	 */
	public static String toXMLString(final Node node)
			throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		StringWriter stringWriter = new StringWriter(128);
		transformer.transform(new DOMSource(node),
				new StreamResult(stringWriter));
		return stringWriter.getBuffer().toString();

	}

	/**
	 * Creates a document builder factory that does not resolve external
	 * entities or external DTDs.
	 */
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory()
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		// With validation off, a DOCTYPE's external DTD is still not fetched.
		factory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Parses the given XML text into a DOM document.
	 * 
	 * @param xml
	 *            XML text.
	 * @return parsed document.
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document parseDocument(final String xml)
			throws TransformerException, ParserConfigurationException,
			SAXException, IOException {
		return newSafeDocumentBuilderFactory()
				.newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses the given XML bytes into a DOM document.
	 * 
	 * @param xml
	 *            XML content.
	 * @return parsed document.
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Document parseDocument(final byte[] xml)
			throws TransformerException, ParserConfigurationException,
			SAXException, IOException {
		return newSafeDocumentBuilderFactory()
				.newDocumentBuilder()
				.parse(new InputSource(new ByteArrayInputStream(xml)));
	}

	/**
	 * Gets a list of nodes specified by tag names. Nodes are returned as
	 * NodeList.
	 * 
	 * @param node
	 *            root node to search in.
	 * @param name
	 *            specified tag name.
	 * @return a list of children nodes with specifed tagname.
	 */
	public static NodeList getNodeByTagName(final Node node, final String name) {
		final List<Node> nodes = new ArrayList<Node>();
		NodeList nl = node.getChildNodes();

		final int length = nl.getLength();
		for (int i = 0; i < length; i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equals(name)) {
				nodes.add(n);
			}
		}
		/**
		 * Returns wrapped nodelist
		 * 
		 */
		return new NodeList() {
			public Node item(int index) {
				return nodes.get(index);
			}

			public int getLength() {
				return nodes.size();
			}

		};

	}

	/**
	 * Returns unique child node of node specified by given tag name.
	 * 
	 * @param node
	 *            root node to search in.
	 * @param name
	 *            specified tag name.
	 * @return the matching child node, or null if there is none.
	 * @throws UniqueException
	 *             if more than one child node matches.
	 */
	public static Node getUniqueNodeByTagName(final Node node, final String name)
			throws UniqueException {
		NodeList nl = getNodeByTagName(node, name);
		final int length = nl.getLength();
		if (length == 0) {
			return null;
		} else if (length == 1) {
			return nl.item(0);
		} else {
			throw new UniqueException("Required node with name '" + name
					+ "' is not unique.");
		}
	}

	/**
	 * Checks xml structure by given dtd url.
	 * 
	 * @param xml
	 *            target xml.
	 * @param dtdURI
	 *            specification xml.
	 * @return true in case of conforming xml to dtd; otherwise an exception is
	 *         thrown.
	 */
	public static boolean xmlValidationByDtd(final byte[] xml,
			final String dtdURI) throws ParserConfigurationException,
			SAXException, TransformerConfigurationException,
			TransformerException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		factory.setXIncludeAware(false);

		DocumentBuilder builder = factory.newDocumentBuilder();

		// Warnings are rethrown too, so even a validation warning makes the method fail.
		builder.setErrorHandler(new ErrorHandler() {
			public void fatalError(final SAXParseException exception)
					throws SAXException {
				throw exception;
			}

			public void error(final SAXParseException e)
					throws SAXParseException {
				throw e;
			}

			public void warning(final SAXParseException err)
					throws SAXParseException {
				throw err;
			}
		});

		// This parse does not validate. Only the re-parse with the builder above checks against
		// the DTD.
		Document xmlDocument = parseDocument(xml);

		DOMSource source = new DOMSource(xmlDocument);

		/*
		 * Serialize the document with the given DTD as system doctype.
		 */
		TransformerFactory tf = TransformerFactory.newInstance();

		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdURI);

		StringWriter writer = new StringWriter();
		transformer.transform(source, new StreamResult(writer));
		builder.parse(new InputSource(new StringReader(writer.toString())));

		return true;
	}

	/**
	 * Checks xml structure by given xsd resource.
	 * 
	 * @param xml
	 *            target xml.
	 * @param fileName
	 *            classpath resource name of the xsd.
	 * @return true in case of conforming xml to xsd; otherwise an exception is
	 *         thrown.
	 */
	public static boolean xmlValidationByXsd(final byte[] xml,
			final String fileName) throws SAXException, IOException {
		// The name is resolved against the context class loader, relative to the classpath root.
		URL url = Thread.currentThread().getContextClassLoader()
				.getResource(fileName);
		return xmlValidationByXsd(xml, url);
	}

	/**
	 * Checks xml structure by given xsd.
	 * 
	 * @param xml
	 *            target xml.
	 * @param url
	 *            location of the xsd.
	 * @return true in case of conforming xml to xsd; otherwise an exception is
	 *         thrown.
	 */
	public static boolean xmlValidationByXsd(final byte[] xml, final URL url)
			throws SAXException, IOException {
		SchemaFactory sf = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schemaXSD = sf.newSchema(url);

		Validator validator = schemaXSD.newValidator();
		// the validated xml may fetch no external DTD, entity or schema
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		validator.validate(new StreamSource(new ByteArrayInputStream(xml)));

		return true;
	}

	public static <T> T unmarshall(Class<T> clazz, String xml)
			throws JAXBException {
		ByteArrayInputStream xmlContentBytes = new ByteArrayInputStream(
				xml.getBytes());
		JAXBContext context = JAXBContext.newInstance(clazz);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		// No schema is checked while unmarshalling. Use xmlValidationByXsd first if the input must
		// conform.
		unmarshaller.setSchema(null);
		// read through a reader that resolves no external entities or DTDs
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try {
			// Throws ClassCastException if the root element maps to a type other than T.
			return clazz.cast(unmarshaller.unmarshal(inputFactory
					.createXMLStreamReader(xmlContentBytes)));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	public static String marshall(Object o) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(o.getClass());
		Marshaller marshaller = context.createMarshaller();
		// false means the output starts with an XML declaration.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
		StringWriter sw = new StringWriter();
		marshaller.marshal(o, sw);
		return sw.toString();
	}

}
