/*
 * Writes a UTF-8 XML file one line at a time. The constructor opens the file and writes the
 * declaration, and writeXML prefixes each line with the current indent depth. The static helpers
 * build tag and attribute fragments that callers join before passing them in. Callers raise and
 * lower the depth around child elements and must call close to flush the output.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

class XMLWriter {

    static final String INDENT = "    ";

    private File file;

    int indent;
    Writer writer;

    XMLWriter(File file) throws IOException {
        indent = 0;
        // The stream is opened, truncating any existing file, before the header is written, so the
        // declaration is always the first line.
        writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        this.file = file;
        writeHeader();
    }

    private void write(String xml) throws IOException {
        writer.write(xml);
    }

    protected void close() throws IOException {
        writer.close();
    }

    private void writeHeader() throws IOException {
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        try {
            write(header + "\n");
        }
        catch(IOException ioe) {
            throw new IOException("Failed to write XML header", ioe);
        }
    }

    void writeXML(String xml) throws IOException {
        indent();
        write(xml + "\n");
    }

    private void indent() throws IOException {
        for(int count = 0; count < indent; count++)
            write(INDENT);
    }

    void increaseIndent() {
        indent++;
    }

    void decreaseIndent() {
        indent--;
    }

    File getFile() {
        return file;
    }

    static String attribute(String name, String value) {
        // A null value drops the attribute entirely; attribute("id", "7") gives " id=\"7\"" with a
        // leading space to follow the element name.
        return value == null ? "" : " " + name + "=\"" + value + "\"";
    }

    static String begin(String element) {
        return "<" + element;
    }

    static String tag(String element) {
        return "<" + element + ">";
    }

    static String end(boolean noChildren) {
        return noChildren ? "/>" : ">";
    }

    static String end(String element) {
        return "</" + element + ">";
    }
}
