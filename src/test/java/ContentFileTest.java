/*
 * Tests of reading a single ContentFile: a valid file with its title, stylesheet and nested
 * images; files that are not XHTML or do not exist; stylesheet and image problems; and which
 * images get a thumbnail. Every ContentFile is built and displayed on the event thread while
 * Dialogs answers and records the messages it shows. Problems and thumbnails are read back from
 * the Information display that the file fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.Information;

public class ContentFileTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File[] sample;

    @Before
    public void sample() throws Exception {
        Dialogs.onEdt(eBKBuilder::getInstance);
        sample = Fixture.sample(temp.getRoot());
    }

    /** Read on the event thread, as the Content tab does, so that its messages are modal there. */
    private ContentFile read(File file) throws Exception {
        // A one-element array carries the result out of the lambda, since a local variable
        // assigned inside it would have to be effectively final. invokeAndWait has finished before
        // the value is read.
        ContentFile[] read = new ContentFile[1];
        Dialogs.onEdt(() -> read[0] = new ContentFile(file));
        return read[0];
    }

    private String problem(ContentFile file) throws Exception {
        Information details = Information.getInstance(true);
        Dialogs.onEdt(() -> file.display(details));
        String rows = Fixture.rows(details.getComponent());
        // The 9 skips the text "Problem: " itself, and the problem runs to the end of its row.
        return rows.substring(rows.indexOf("Problem: ") + 9).split("\n")[0];
    }

    /** @return the thumbnails shown when the file is selected */
    private long thumbnails(ContentFile file) throws Exception {
        Information details = Information.getInstance(true);
        Dialogs.onEdt(() -> file.display(details));
        // Only buttons whose icon is an ImageIcon count as thumbnails, so any other buttons in the
        // display are ignored.
        return Fixture.all(details.getComponent(), JButton.class).stream()
            .filter(button -> button.getIcon() instanceof ImageIcon).count();
    }

    @Test
    public void aValidFileHasItsTitleStylesheetAndNestedImages() throws Exception {
        ContentFile valid = read(sample[0]);
        assertFalse(valid.isInvalid());
        assertEquals("Chapter One", valid.getTitle());
        assertTrue(valid.getStylesheetDescription().endsWith("css/style.css"));
        // One image sits in a table cell and another four elements deep. Both must be found, in
        // document order, with the deep one second carrying its alt text.
        File tables = Fixture.write(temp.getRoot(), "tables.html", "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
            + "<head><title>T</title><link rel=\"stylesheet\" type=\"text/css\" href=\"css/style.css\"/></head>"
            + "<body><table><tr><td><img src=\"images/pic.png\"/></td></tr></table>"
            + "<div><div><p><span><img src=\"images/pic.png\" alt=\"deep\"/></span></p></div></div></body></html>");
        ContentFile nested = read(tables);
        assertEquals(2, nested.getImages().size());
        assertEquals("deep", nested.getImages().get(1).getAlt());
        assertFalse(nested.isInvalid());
    }

    @Test
    public void aFileThatIsNotXhtmlOrDoesNotExistIsInvalid() throws Exception {
        // The unclosed p makes this file not well-formed, so it is invalid with the "valid HTML"
        // problem; a file never written gets "does not exist" instead.
        ContentFile notXhtml = read(Fixture.write(temp.getRoot(), "bad.html", "<html><p>open</html>"));
        assertTrue(notXhtml.isInvalid());
        assertEquals("bad.html does not contain valid HTML", problem(notXhtml));
        ContentFile missing = read(new File(temp.getRoot(), "none.html"));
        assertTrue(missing.isInvalid());
        assertEquals("none.html does not exist", problem(missing));
    }

    @Test
    public void aMissingOrWronglyTypedStylesheetOrAMissingImageMakesTheFileInvalid() throws Exception {
        // A missing stylesheet is reported by name in a message while reading, and it also sets
        // hasMissing. The Problem row then gives the general wording rather than the file name.
        ContentFile noSheet = read(Fixture.chapter(temp.getRoot(), "a.html", "A", "css/gone.css", "images/pic.png"));
        assertTrue(Dialogs.shown("gone.css does not exist"));
        assertTrue(noSheet.isInvalid());
        assertTrue(noSheet.hasMissing());
        assertEquals("One or more external files are missing or invalid", problem(noSheet));

        // The sheet exists, but a link typed text/plain still makes the file invalid.
        File wrongType = Fixture.write(temp.getRoot(), "b.html", "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
            + "<head><title>B</title><link rel=\"stylesheet\" type=\"text/plain\" href=\"css/style.css\"/></head>"
            + "<body/></html>");
        assertTrue(read(wrongType).isInvalid());
        assertTrue(Dialogs.shown("Type of stylesheet css/style.css is not text/css in b.html"));

        ContentFile noImage = read(Fixture.chapter(temp.getRoot(), "c.html", "C", "css/style.css", "images/gone.png"));
        // The file is displayed first; only then is the message about gone.png checked among those
        // Dialogs recorded.
        problem(noImage);
        assertTrue(noImage.isInvalid());
        assertTrue(Dialogs.shown("gone.png does not exist"));
    }

    @Test
    public void anImageWithNoReaderHasNoThumbnailAndAnUpperCaseOrCustomTypedOneHasOne() throws Exception {
        // An SVG yields no thumbnail button, yet the file stays valid.
        Fixture.write(temp.getRoot(), "images/pic.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
        ContentFile svg = read(Fixture.chapter(temp.getRoot(), "s.html", "S", "css/style.css", "images/pic.svg"));
        assertEquals(0, thumbnails(svg));
        assertFalse(svg.isInvalid());

        // A copy of the PNG with an upper-case name and extension must still get a thumbnail and
        // the image/png type.
        Files.copy(new File(temp.getRoot(), "images/pic.png").toPath(), new File(temp.getRoot(), "images/UP.PNG").toPath());
        ContentFile upper = read(Fixture.chapter(temp.getRoot(), "u.html", "U", "css/style.css", "images/UP.PNG"));
        assertEquals(1, thumbnails(upper));
        assertEquals("image/png", upper.getImages().get(0).getMimeType());

        // A 40 by 20 grey-with-alpha PNG built from a ComponentColorModel gives a BufferedImage of
        // custom type. It must still produce a thumbnail and leave the file valid.
        ColorModel greyAndAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
            true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        ImageIO.write(new BufferedImage(greyAndAlpha, greyAndAlpha.createCompatibleWritableRaster(40, 20), false, null),
            "png", new File(temp.getRoot(), "images/grey.png"));
        ContentFile custom = read(Fixture.chapter(temp.getRoot(), "g.html", "G", "css/style.css", "images/grey.png"));
        assertEquals(1, thumbnails(custom));
        assertFalse(custom.isInvalid());
    }
}
