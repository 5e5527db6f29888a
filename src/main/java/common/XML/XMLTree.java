package common.XML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM tree of an XML file.
 */
public class XMLTree {

    private Document document = null;

    /**
     * A parser feature with the value to set it to.
     */
    public static class Feature {

        private String name;
        private boolean value;

        public Feature(String name, boolean value) {
            this.name = name;
            this.value = value;
        }
    }

    public XMLTree() {}

    /**
     * Parse the file into the tree.
     * @param file to parse
     * @param validate whether the parser validates
     * @param features to set on the parser
     * @throws XMLException if the file cannot be read or parsed
     */
    public void parse(File file, boolean validate, ArrayList<Feature> features) throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Factory settings apply only to builders made after them, so every setting comes
            // before newDocumentBuilder.
            factory.setNamespaceAware(true);
            factory.setValidating(validate);
            // An unsupported feature name makes setFeature throw ParserConfigurationException,
            // which reaches the caller as an XMLException. A null list throws NullPointerException
            // here instead.
            for (Feature feature : features)
                factory.setFeature(feature.name, feature.value);
            document = factory.newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Only the file name and the cause's message are kept. A failed parse leaves any
            // earlier document in place.
            throw new XMLException(file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * @return the document element
     */
    public Node getRoot() {
        // Throws NullPointerException until a parse has succeeded.
        return document.getDocumentElement();
    }

    /**
     * @return the text held by the node
     */
    public static String getText(Node node) {
        return node.getTextContent();
    }

    /**
     * @return the value of the named attribute of the node, or null where it has none
     */
    public static String attributeValue(Node node, String name) {
        // Only element nodes have an attribute map; for any other node this returns null.
        if (node.getAttributes() == null)
            return null;
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }
}
