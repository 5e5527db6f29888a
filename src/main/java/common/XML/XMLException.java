package common.XML;

/**
 * Failure to read or parse an XML file.
 */
public class XMLException extends Exception {

    public XMLException(String message) {
        super(message);
    }
}
