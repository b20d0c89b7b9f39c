/*
 * Fetches a WMS 1.1.1 GetCapabilities document once, in the constructor, and keeps the service
 * title and each named layer's title and LatLonBoundingBox in memory. The constructor sends the
 * request and rejects a non-200 status or a ServiceExceptionReport root. It then walks the Layer
 * elements under Capability through readLayer, which hands each layer's box down to its child
 * layers. printCapabilities, checkLayers and getBoundingBox only read the maps filled there, so
 * they show the server as it was when the object was built. toQuery and encode are static helpers
 * that are also used to build GetMap URLs.
 */
package cz.quadelia.tools.wmstester;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.grape.commons.SimpleHttpClient;
import org.apache.grape.commons.XmlUtils;
import org.geotools.ows.ServiceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WMS 1.1.1 client: reads the server's capabilities and the layers' LatLonBoundingBox.
 */
public class WmsClient {

    private String title;
    /**
     * Maps each layer name to its title; insertion order makes printCapabilities list layers in
     * document order, and a repeated name overwrites the title but keeps its first position.
     */
    private final Map<String, String> titles = new LinkedHashMap<String, String>();
    /**
     * A named layer with no box of its own or from an ancestor maps to null, so containsKey, not
     * get, tells whether a layer exists.
     */
    private final Map<String, double[]> boxes = new HashMap<String, double[]>();

    public WmsClient(String url, String login, String passwd, String[][] vendor) throws IOException, ServiceException {
        SimpleHttpClient http = new SimpleHttpClient(login, passwd);
        try {
            // The url is used as the bare endpoint: a '?' and the fixed GetCapabilities parameters
            // are appended, then any vendor pairs.
            http.send(SimpleHttpClient.HttpMethodType.GET,
                    url + "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities" + toQuery(vendor), null, null);
            if (http.getStatusCode() != 200) {
                throw new IOException("GetCapabilities failed: HTTP " + http.getStatusCode());
            }
            Element root = XmlUtils.parseDocument(http.getResponseBody()).getDocumentElement();
            // A WMS may answer with an exception report and status 200, so the root element is
            // checked after the status; its text becomes the exception message.
            if ("ServiceExceptionReport".equals(root.getNodeName())) {
                throw new ServiceException(root.getTextContent().trim());
            }
            title = text(XmlUtils.getUniqueNodeByTagName(XmlUtils.getUniqueNodeByTagName(root, "Service"), "Title"));
            NodeList layers = XmlUtils.getNodeByTagName(XmlUtils.getUniqueNodeByTagName(root, "Capability"), "Layer");
            for (int i = 0; i < layers.getLength(); i++) {
                readLayer(layers.item(i), null);
            }
        } catch (IOException | ServiceException ex) {
            // Rethrown as is, so only other failures get wrapped below, such as parse errors or a
            // NumberFormatException from a missing bbox attribute.
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Invalid capabilities: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on every failure path, so the connection is released once per
            // constructor call.
            http.releaseConnection();
        }
    }

    /**
     * The vendor parameters as "&name=value" pairs, URL-encoded.
     */
    public static String toQuery(String[][] vendor) {
        // Gives an empty string for a null or empty array, so callers can append the result
        // unconditionally; {{"map", "a b"}} gives "&map=a+b".
        StringBuilder sb = new StringBuilder();
        if (vendor != null) {
            for (String[] param : vendor) {
                sb.append('&').append(encode(param[0])).append('=').append(encode(param[1]));
            }
        }
        return sb.toString();
    }

    public static String encode(String value) {
        // Form encoding turns a space into '+' rather than %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private void readLayer(Node layer, double[] parentBox) throws Exception {
        // Starts from the inherited box, so a layer without its own LatLonBoundingBox takes its
        // nearest ancestor's box, or null at the top.
        double[] box = parentBox;
        Node bbox = XmlUtils.getUniqueNodeByTagName(layer, "LatLonBoundingBox");
        if (bbox != null) {
            Element e = (Element) bbox;
            // The order matches the {minx, miny, maxx, maxy} layout that getBoundingBox and the
            // testers index as 0 to 3.
            box = new double[] {
                Double.parseDouble(e.getAttribute("minx")), Double.parseDouble(e.getAttribute("miny")),
                Double.parseDouble(e.getAttribute("maxx")), Double.parseDouble(e.getAttribute("maxy"))};
        }
        String name = text(XmlUtils.getUniqueNodeByTagName(layer, "Name"));
        // Layers without a Name are not stored, but they still pass their box on to the children
        // below.
        if (name != null) {
            titles.put(name, text(XmlUtils.getUniqueNodeByTagName(layer, "Title")));
            boxes.put(name, box);
        }
        NodeList children = XmlUtils.getNodeByTagName(layer, "Layer");
        for (int i = 0; i < children.getLength(); i++) {
            readLayer(children.item(i), box);
        }
    }

    /**
     * Returns null for a missing node, which readLayer uses to skip unnamed layers.
     */
    private static String text(Node node) {
        return node == null ? null : node.getTextContent().trim();
    }

    public void printCapabilities() {
        System.out.println("Service: " + title);
        System.out.println("Layers:");
        for (Map.Entry<String, String> e : titles.entrySet()) {
            // b is null for a layer that has no box, and it prints as [].
            double[] b = boxes.get(e.getKey());
            System.out.println("    " + e.getKey() + " - " + e.getValue() + " "
                    + (b == null ? "[]" : "[" + b[0] + ", " + b[1] + ", " + b[2] + ", " + b[3] + "]"));
        }
    }

    /**
     * True only if every name was read as a named layer, even one with a null box; an empty array
     * gives true.
     */
    public boolean checkLayers(String[] layers) {
        for (String layer : layers) {
            if (!boxes.containsKey(layer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the union of the layers' LatLonBoundingBox as {minx, miny, maxx, maxy}, or null when none has one
     */
    public double[] getBoundingBox(String[] layers) {
        // Unknown layers and layers without a box are skipped; the first box is cloned so the
        // min/max updates do not change the stored array. Example: {0,0,10,10} and {5,-5,20,8}
        // give {0,-5,20,10}.
        double[] result = null;
        for (String layer : layers) {
            double[] b = boxes.get(layer);
            if (b == null) {
                continue;
            }
            if (result == null) {
                result = b.clone();
            } else {
                result[0] = Math.min(result[0], b[0]);
                result[1] = Math.min(result[1], b[1]);
                result[2] = Math.max(result[2], b[2]);
                result[3] = Math.max(result[3], b[3]);
            }
        }
        return result;
    }
}
