package common.text;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only view of a text file.
 */
public class TextFileViewer extends JScrollPane {

    /**
     * @param url of the text to show
     * @throws IOException if the text cannot be read
     */
    public TextFileViewer(URL url) throws IOException {
        if (url == null)
            throw new IOException("No text to view");
        InputStream stream = url.openStream();
        JTextArea text = new JTextArea(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        stream.close();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        setViewportView(text);
    }
}
