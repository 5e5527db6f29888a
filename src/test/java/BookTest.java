/*
 * End-to-end tests that build and pack an EPUB from a two-chapter book with a font. Each test
 * drives the application's own menus and buttons, and Dialogs answers and records every modal
 * message. Every test starts from the same setup: source files, content order and data are
 * prepared, then a queued file-chooser answer supplies the fonts folder. Build output is read back
 * either from the destination folder or from the packed archive. One shared helper,
 * assertReadable, checks that output by following the container, OPF and NCX in turn; the files
 * list shown after a build is checked against the same expected tree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JList;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File source;
    private File[] chapters;
    private File destination;

    @Before
    public void bookWithTwoChaptersAndAFont() throws Exception {
        source = temp.newFolder("source");
        chapters = Fixture.sample(source);
        // The chapters are given in reverse order, chapters[1] before chapters[0], so the spine
        // checks in assertReadable can tell that build order follows the Content list and not the
        // file names.
        Fixture.content("My Book", chapters[1], chapters[0]);
        Fixture.data();
        Dialogs.answer(new File(source, "fonts"));
        // The fonts folder is queued before this click, so the dialog the click opens takes it as
        // its answer instead of being cancelled. The click runs on the event thread and waits
        // there.
        Dialogs.onEdt(() -> eBKBuilder.getInstance().getJMenuBar().getMenu(2).getItem(0).doClick());
        destination = temp.newFolder("destination");
    }

    @Test
    public void buildLaysOutThePackageTreeAndListsItsFiles() throws Exception {
        Fixture.build(destination);
        assertTrue(Dialogs.shown("Build was successful"));
        // Expected paths in build order; ch2 precedes ch1 because of the content order set up
        // above. The files list must match this array entry for entry.
        String[] tree = {"mimetype", "META-INF/container.xml", "content/ch2.html", "content/ch1.html",
            "content/css/style.css", "content/images/pic.png", "content/fonts/Sample.ttf",
            "eBKBuilder1-toc.ncx", "eBKBuilder1-book.opf"};
        // Keys are paths relative to the destination, the same form as the zip entry names in the
        // pack test, so assertReadable checks both outputs in one way.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (String name : tree)
            files.put(name, Files.readAllBytes(new File(destination, name).toPath()));
        assertReadable(files);

        // The first JList in the Book display is the files list; its size and every element are
        // compared with tree.
        JList<?> list = Fixture.all(Book.getInstance(null).getDisplay(), JList.class).get(0);
        assertEquals(tree.length, list.getModel().getSize());
        for (int i = 0; i < tree.length; i++)
            assertEquals(tree[i], list.getModel().getElementAt(i));
        // Index 3 of tree is content/ch1.html, so the rows checked next must describe that file:
        // its path, media type, packing mode and its title.
        Dialogs.onEdt(() -> list.setSelectedIndex(3));
        String shown = Fixture.rows(Book.getInstance(null).getDisplay());
        assertTrue(shown, shown.contains("File: " + new File(destination, "content/ch1.html").getPath()));
        assertTrue(shown, shown.contains("Media type: application/xhtml+xml"));
        assertTrue(shown, shown.contains("Packing mode: will be compressed"));
        assertTrue(shown, shown.contains("<title>Chapter One</title>"));
    }

    @Test
    public void buildLeavesOutTheImageOfARemovedFile() throws Exception {
        // The fourth and fifth arguments are the stylesheet and the image; the stylesheet path is
        // relative to the temporary root, and gone.png does not exist.
        File broken = Fixture.chapter(temp.getRoot(), "broken.html", "Broken", "source/css/style.css", "gone.png");
        Dialogs.onEdt(() -> Content.getInstance().addContentFile(broken).display(shared.Information.getInstance(true)));
        // The broken file is removed again before the build, so the build must succeed and must
        // not copy its image.
        Fixture.press(Content.getInstance().list, shared.Information.ListButton.Type.REMOVE);
        Fixture.build(destination);
        assertTrue(Dialogs.shown("Build was successful"));
        assertFalse(new File(destination, "content/gone.png").exists());
    }

    @Test
    public void buildReportsAContentFileThatCannotBeCopied() throws Exception {
        // Deleting ch1.html after it joined the content makes its copy fail. The test expects a
        // message naming that file and a summary counting exactly one error.
        chapters[0].delete();
        Fixture.build(destination);
        assertTrue(Dialogs.shown("Failed to copy content file ch1.html"));
        assertTrue(Dialogs.shown("Build failed - 1 error"));
    }

    @Test
    public void anImageWithNoThumbnailIsShownInTheFilesList() throws Exception {
        // pic.svg is placed beside the sample images. Once selected in the files list, it must
        // still show its media type.
        Fixture.write(source, "images/pic.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
        File chapter = Fixture.chapter(source, "svg.html", "Drawing", "css/style.css", "images/pic.svg");
        Dialogs.onEdt(() -> Content.getInstance().addContentFile(chapter));
        Fixture.build(destination);
        JList<?> list = Fixture.all(Book.getInstance(null).getDisplay(), JList.class).get(0);
        Dialogs.onEdt(() -> list.setSelectedValue("content/images/pic.svg", false));
        assertTrue(Fixture.rows(Book.getInstance(null).getDisplay()).contains("Media type: image/svg+xml"));
    }

    @Test
    public void buildReportsAMissingDestination() throws Exception {
        // Building into a folder that does not exist is reported, and the folder is not created by
        // the attempt.
        Fixture.build(new File(destination, "gone"));
        assertTrue(Dialogs.shown("does not exist"));
        assertFalse(new File(destination, "gone").exists());
    }

    @Test
    public void packWritesAnEpubThatAReaderCanOpen() throws Exception {
        // With spaces allowed, the archive is named from the title unchanged, and the zip option
        // also leaves My Book.zip beside the EPUB.
        Menus.Option.NO_SPACES_IN_FILE_NAME.setState(false);
        Menus.Option.ZIP_FILE.setState(true);
        Fixture.build(destination);
        Fixture.press(Book.getInstance(null).getDisplay(), "Pack");
        assertTrue(Dialogs.shown("My Book.epub created"));
        assertTrue(new File(destination, "My Book.zip").exists());

        ZipFile epub = new ZipFile(new File(destination, "My Book.epub"));
        List<? extends ZipEntry> entries = new ArrayList<ZipEntry>(Collections.list(epub.entries()));
        // A reader requires mimetype as the first entry, stored uncompressed.
        assertEquals("mimetype", entries.get(0).getName());
        assertEquals(ZipEntry.STORED, entries.get(0).getMethod());
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (ZipEntry entry : entries) {
            // Every entry other than the first must be deflated; the reference comparison skips
            // mimetype, and the entry name serves as the failure message.
            if (entry != entries.get(0))
                assertEquals(entry.getName(), ZipEntry.DEFLATED, entry.getMethod());
            files.put(entry.getName(), epub.getInputStream(entry).readAllBytes());
        }
        epub.close();
        assertReadable(files);
        // After packing, the display lists each entry with the method it was written with.
        String shown = Fixture.rows(Book.getInstance(null).getDisplay());
        assertTrue(shown, shown.contains("stored: mimetype"));
        assertTrue(shown, shown.contains("deflated: content/ch1.html"));
    }

    @Test
    public void packWithNothingBuiltIsRefused() throws Exception {
        // A Packer is built directly with an empty element list and zip is called without a build,
        // so it must refuse with a message and write no archive.
        Dialogs.onEdt(() -> Book.getInstance(null).new Packer(new ArrayList<Book.Element>()).zip());
        assertTrue(Dialogs.shown("No files to pack"));
        assertFalse(new File(destination, "My_Book.epub").exists());
    }

    /** What a reader needs: the mimetype, the container naming the OPF, the OPF and the NCX. */
    private void assertReadable(Map<String, byte[]> files) throws Exception {
        // The mimetype file must hold exactly this text; any extra byte, such as a newline, fails
        // the equality.
        assertEquals("application/epub+zip", new String(files.get("mimetype"), "UTF-8"));
        // The OPF is found the way a reader finds it, through the full-path attribute of the first
        // rootfile, and is then looked up in the same map.
        Element rootfile = (Element) parse(files.get("META-INF/container.xml")).getElementsByTagName("rootfile").item(0);
        Document opf = parse(files.get(rootfile.getAttribute("full-path")));
        assertEquals("My Book", text(opf, "dc:title"));
        assertEquals("Jane Doe", text(opf, "dc:creator"));
        assertEquals("en", text(opf, "dc:language"));
        assertEquals("Fiction", text(opf, "dc:subject"));

        // Each manifest item becomes "href media-type" for membership checks, and its id maps to
        // its href so spine and toc references can be resolved. Every href must be a key of files,
        // so the manifest names nothing that was not written.
        List<String> manifest = new ArrayList<String>();
        Map<String, String> hrefs = new LinkedHashMap<String, String>();
        NodeList items = opf.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            manifest.add(item.getAttribute("href") + " " + item.getAttribute("media-type"));
            hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
            assertTrue(item.getAttribute("href"), files.containsKey(item.getAttribute("href")));
        }
        assertTrue(manifest.contains("content/ch1.html application/xhtml+xml"));
        assertTrue(manifest.contains("content/ch2.html application/xhtml+xml"));
        assertTrue(manifest.contains("content/css/style.css text/css"));
        assertTrue(manifest.contains("content/images/pic.png image/png"));
        assertTrue(manifest.contains("content/fonts/Sample.ttf font/opentype"));
        assertTrue(manifest.contains("eBKBuilder1-toc.ncx application/x-dtbncx+xml"));

        NodeList spine = opf.getElementsByTagName("itemref");
        // Exactly two spine entries, in Content order: ch2 first, then ch1.
        assertEquals(2, spine.getLength());
        assertEquals("content/ch2.html", hrefs.get(((Element) spine.item(0)).getAttribute("idref")));
        assertEquals("content/ch1.html", hrefs.get(((Element) spine.item(1)).getAttribute("idref")));

        // The NCX is reached through the spine's toc id resolved via the manifest. Its first
        // navPoint must be labelled Chapter Two and point at an XHTML manifest item.
        Element toc = (Element) opf.getElementsByTagName("spine").item(0);
        Document ncx = parse(files.get(hrefs.get(toc.getAttribute("toc"))));
        Element navPoint = (Element) ncx.getElementsByTagName("navPoint").item(0);
        assertEquals("Chapter Two", navPoint.getElementsByTagName("text").item(0).getTextContent());
        String src = ((Element) navPoint.getElementsByTagName("content").item(0)).getAttribute("src");
        assertTrue(manifest.contains(src + " application/xhtml+xml"));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turning off external DTD loading keeps a DOCTYPE in the parsed files from making the
        // parser fetch its DTD. The factory is not namespace aware, so tag lookups such as
        // dc:title match the prefixed name as written.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Document document, String tag) {
        // Fails with a NullPointerException when no element has the tag, because item(0) is then
        // null.
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
