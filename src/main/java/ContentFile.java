import common.XML.XMLException;
import common.XML.XMLTree;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import shared.Information;

/**
 * Object to hold information in an editor for a content item<br>
 * A content item is an HTML file, parsed as XHTML<br>
 * This may include validity information<br>
 */
class ContentFile {

  private static final int OPENING_CHARACTERS = 500;	// For display
  private static final int MAX_CHARACTERS_IN_LINE = 80;

  protected static final String ID_PREFIX = "CF";
  private static final String STYLESHEET_ID_PREFIX = "-SS";
  private static final String IMAGE_ID_PREFIX = "-IM";

  /**
   * Only ever incremented, so IDs run CF0, CF1, ... in creation order and a removed file's number
   * is not reused.
   */
  private static int count = 0;
  private File file;

  private XHTMLTree xhtml = null;
  private static ArrayList<Image> imageList = new ArrayList<Image>();
  private static ArrayList<Stylesheet> stylesheetList
    = new ArrayList<Stylesheet>();
  private ArrayList<Image> images = new ArrayList<Image>();
  private Stylesheet stylesheet = null;
  int id = -1;
  private String title = null;
  private String newTitle = null;
  private Book.Element bookElement = null;
  private JTextArea opening = new JTextArea();
  private boolean invalid = false;
  private boolean missing = false;

  /**
   * This does not do extensive checks on the extraction of the Stylesheet
   * and the Images, but it does test for the existence of the returned
   * file.
   */
  ContentFile(File file) {

    this.file = file;
    // The number is taken before parsing, so files that fail to parse also consume one.
    id = count++;

    try {
      // Parsed without validation; with validate false the external DTD is not loaded either.
      xhtml = new XHTMLTree(file, false);
      xhtml.getRoot();
      extractImages();
      stylesheet = extractStylesheet();
      // A missing or unusable stylesheet link makes the whole entry invalid through missing.
      if (stylesheet == null)
        missing = true;
      // A null title also makes the entry invalid, see isInvalid().
      title = extractTitle();
      opening = new JTextArea(extractText(OPENING_CHARACTERS));
    } catch (XMLException xe) {
      // On a parse failure the title, stylesheet and opening keep their initial values.
      invalid = true;
      System.out.println("XMLException = " + xe.getMessage());
    }
  }

  void display(Information information) {
    information.clear();
    information.addStringItem("ID", getID(), false);
    information.addStringItem("File", getFile().getPath());
    information.addStringItem("Title", getTitle(), true);
    information.addStringItem("Stylesheet", getStylesheetDescription());
    for (Image image: getImages()) {
      JButton thumb = null;
      if (image.isValid())
        thumb = image.getThumbnail(Color.WHITE, Information.BORDER);
      // Displaying an entry with an invalid image also marks the file as missing.
      if (!image.isValid())
        missing = true;
      information.addStringItem(
        "Image",
        "[" + image.getID() + "] " + image.getSrc() +
        " (" + image.getWidth() + "," + image.getHeight() + ")" +
        " \"" + image.getAlt() + "\""
      );
      if (thumb != null)
        information.addItem("", thumb);
    }
    information.addItem(
      "Opening",
      getOpening(), Information.getColouredBorder(), Color.WHITE
    );

    if (isInvalid()) {
      // A missing external file takes priority in the message over a parse or existence problem.
      information.addStringItem(
        "Problem",
        hasMissing()?
          "One or more external files are missing or invalid" :
          getFile().getName() +
            (getFile().exists()? " does not contain valid HTML" : " does not exist")
      );
      information.addStringItem("Error", "This entry is invalid");
      information.addStringItem("Action", "Remove from list");
      information.addFiller();
    } else
      information.addFiller();
  }
  /**
   * @return the validity of the content
   */
  boolean isInvalid() {
    // Invalid when parsing failed, an external file is missing, or no title was found.
    return invalid || missing || title == null;
  }
  /**
   * @return whether there are any missing images or stylesheets<br>
   * N.B. not invalid HTML! Only missing external files.
   */
  boolean hasMissing() {return missing;}
  /**
   * @return the source file
   */
  File getFile() {return file;}
  /**
   * @return a reference to the static list of all images in files in the
   * content
   */
  static ArrayList<Image> getImageList() {return imageList;}
  /**
   * @return a list of the images in this file
   */
  ArrayList<Image> getImages() {return images;}
  /**
   * @return a reference to the static list of all stylesheets in files in
   * the content
   */
  static ArrayList<Stylesheet> getAllStylesheets() {return stylesheetList;}
  /**
   * @return the description of the file declared to be the stylesheet for
   * this content item
   */
  String getStylesheetDescription() {
    if (stylesheet != null)
      return stylesheet.toString();
    else
      return "No valid and accessible stylesheet declared in HTML file";
  }
  boolean hasNewTitle() {return newTitle != null;}
  /**
   * @return the title of the html file
   */
  String getTitle() {
    if (newTitle != null)
      return newTitle;
    else if (title != null)
      return title;
    return "No title found in HTML file";
  }
  void setTitle(String newTitle) {
    // Setting the parsed title again removes the override, so hasNewTitle() becomes false.
    this.newTitle = newTitle.equals(title)? null : newTitle;
  }
  /**
   * @return the id for the file (not the id element in the spine for the xhtml)
   */
  String getID() {return ID_PREFIX + Integer.toString(id);}
  /**
   * @return the first OPENING_CHARACTERS of the file, displayed
   */
  JTextArea getOpening() {return opening;}
  /**
   * Use this to link ContentFiles to their  Book.Elements
   * @param element to which this ContentFile has been added
   */
  protected void setBookElement(Book.Element element) {
    bookElement = element;
  }
  /**
   * Use this to link ContentFiles to their  Book.Elements
   * @return the element with which this ContentFile is associated
   */
  protected Book.Element getBookElement() {return bookElement;}
  /**
   * Searches only the direct children of the first "head" under the root. A null attrName returns
   * the first element with that name; a null attrValue returns the first that has attributes.
   * Names and values must match exactly, so rel="Stylesheet" is not found.
   */
  private Node findNodeInHead(String nodeName, String attrName, String attrValue) {
    NodeList nodes = xhtml.getRoot().getChildNodes();
    for (int m = 0; m < nodes.getLength(); m++) {
      Node node = nodes.item(m);
      if (node.getNodeName().equals("head")) {
        NodeList headNodes = node.getChildNodes();
        for (int n = 0; n < headNodes.getLength(); n++) {
          Node headNode = headNodes.item(n);
          if (headNode.getNodeName().equals(nodeName)) {
            if (attrName == null)
              return headNode;
            NamedNodeMap attributes = headNode.getAttributes();
            if (attributes != null) {
              Node attribute =
                attributes.getNamedItemNS(null, attrName);
              if (attrValue == null)
                return headNode;
              else if (attribute != null
                  && attribute.getNodeValue().equals(attrValue))
                return headNode;
            }
          }
        }
        // Any later head element is ignored.
        break;
      }
    }
    return null;
  }
  private String extractTitle() {
    Node title = findNodeInHead("title", null, null);
    if (title != null)
      return XHTMLTree.getText(title);
    return null;
  }
  private Stylesheet extractStylesheet() {
    // Only the first matching link is used; further stylesheets are not seen.
    Node style = findNodeInHead("link", "rel", "stylesheet");
    Stylesheet sheet = null;
    if (style != null) {
      NamedNodeMap attributes = style.getAttributes();
      Node type = attributes.getNamedItemNS(null, "type");
      Node href = attributes.getNamedItemNS(null, "href");
      if (type != null && type.getNodeValue().equals("text/css")) {
        String h = href != null? href.getNodeValue() : null;
        if (h != null && !h.equals("")) {
          // The href is resolved against the content file's folder. The suffix is the number of
          // stylesheets held so far across all files: with two held, file CF5 gets "CF5-SS2".
          sheet = new Stylesheet(
            file.getParent(), h,
            getID() + STYLESHEET_ID_PREFIX + stylesheetList.size()
          );
          if (!sheet.exists()) {
            eBKBuilder.message.error(
              sheet.getFile().getName() + " does not exist");
            sheet = null;
          } else {
            // Sheets that resolve to the same file are listed once, but this file keeps its own
            // object and id.
            if (!stylesheetList.contains(sheet))
              stylesheetList.add(sheet);
          }
        } else {
          eBKBuilder.message.error(
            "Stylesheet declaration has no href in " +
            getFile().getName()
          );
        }
      } else {
        eBKBuilder.message.error(
          "Type of stylesheet " +
          (href != null? href.getNodeValue() : "") +
          " is not text/css in " + getFile().getName()
        );
      }
    }
    return sheet;
  }
  private void extractImages() {
    Node element = xhtml.getRoot();
    NodeList nodes = element.getChildNodes();
    for (int n = 0; n < nodes.getLength(); n++) {
      Node node = nodes.item(n);
      if (node.getNodeName().equals("body")) {
        addImages(node);
      }
    }
  }
  private void addImages(Node node) {
    NodeList nodes = node.getChildNodes();
    for (int n = 0; n < nodes.getLength(); n++) {
      Node image = nodes.item(n);
      // The children of an img element are not searched.
      if (image.getNodeName().equals("img"))
        addImage(image);
      else
        addImages(image);
    }
  }
  private void addImage(Node image) {
    Image img = null;
    String src = XHTMLTree.attributeValue(image, "src");
    if (src != null) {
      // An absent or empty src is skipped without marking the file missing.
      if (src != null && !src.equals("")) {
        // The suffix counts within this file: the first image of CF5 gets "CF5-IM0".
        img = new Image(
          file.getParent(),
          src,
          getID() + IMAGE_ID_PREFIX + images.size()
        );
        images.add(img);
        if (!imageList.contains(img)) {
          imageList.add(img);
        }
      }
    }
    /*
     * If an image object was created, set its attributes
     */
    if (img != null) {
      img.setAlt(XHTMLTree.attributeValue(image, "alt"));
      img.setHeight(XHTMLTree.attributeValue(image, "height"));
      img.setWidth(XHTMLTree.attributeValue(image, "width"));
      if (!img.isValid())
        missing = true;
    }
  }
  private String extractText(int maxLength) {
    Node element = xhtml.getRoot();
    NodeList nodes = element.getChildNodes();
    for (int n = 0; n < nodes.getLength(); n++) {
      Node node = nodes.item(n);
      if (node.getNodeName().equals("body")) {
        StringBuffer text = new StringBuffer();
        addText(text, maxLength, node);
        // Returns null when there is no body; otherwise only the first body is used.
        text.append("\n...");
        return breakUp(text.toString(), MAX_CHARACTERS_IN_LINE);
      }
    }
    return null;
  }
  private void addText(StringBuffer text, int maxLength, Node node) {
    // The limit is checked between text nodes, so one node can overshoot it: at 490 characters, a
    // 100-character node gives 590.
    if (text.length() >= maxLength)
      return;
    NodeList nodes = node.getChildNodes();
    for (int n = 0; n < nodes.getLength(); n++) {
      Node child = nodes.item(n);
      if (child.getNodeType() == Node.TEXT_NODE) {
        String textValue = null;
        if (!(textValue = child.getNodeValue()).isEmpty()) {
          text.append(textValue);
        }
        if (text.length() > maxLength)
          break;
      } else
        addText(text, maxLength, child);
    }
  }
  /**
   * Breaks at the first whitespace from a line's 82nd character onward; a line with no whitespace
   * is never split.
   */
  private String breakUp(String text, int lineLength) {
    StringBuffer result = new StringBuffer();
    int lineIndex = 0;
    for (int j = 0; j < text.length(); j++) {
      result.append(text.charAt(j));
      if (lineIndex++ <= lineLength)
        continue;

      if (Character.isWhitespace(text.charAt(j))) {
        result.append("\n");
        lineIndex = 0;
      }
    }
    result.append("\n");
    return result.toString();
  }
  public String toString() {
    return file.getName() + (isInvalid()? " [Invalid]" : "");
  }
  /**
   * Subclass of XMLTree to parse XHTML
   */
  class XHTMLTree extends XMLTree {
    
    XHTMLTree (
      File file,
      boolean validate)
      throws XMLException {
      super();
      // Xerces feature; with validate false the DOCTYPE's external DTD is not fetched.
      Feature loadExternalDTD = new Feature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        validate
      );
      ArrayList<Feature> features = new ArrayList<Feature>();
      features.add(loadExternalDTD);
      parse(file, validate, features);
      System.out.println("HTML parse complete");
    }
  }

  /**
   * Subclass of Object to represent a stylesheet and keep the id with it
   */
  class Stylesheet {
    private File file;
    private String href;
    private String id;
    Stylesheet(String dir, String href, String id) {
      this.file = new File(dir, href);
      this.href = href;
      this.id = id;
    }
    /**
     * @return true if the associated file exists
     */
    boolean exists() {return file.exists();}
    /**
     * @return the id associated with the file
     */
    String getID() {return id;}
    /**
     * @return the full path to the file
     * This is not the one declared in the href (which may be invalid)
     */
    File getFile() {return file;}
    /**
     * @return the href declared in the content file
     */
    String getHref() {return href;}
    public boolean equals(Object object) {
      Stylesheet stylesheet = (Stylesheet) object;
      // Equality depends on the resolved file, so different hrefs that point to the same file are
      // equal.
      return file.equals(stylesheet.file);
    }
    public String toString() {
      return "[" + id + "] " + href + (file.exists()? "" : " (does not exist)");
    }
  }
}
