/*
 * Tests copyFile and the name-splitting helpers on small worked cases. copyFile is tried into a
 * folder that does not yet exist, beside its source with a new extension, and for a bare relative
 * name. splitOnLast and splitName are checked with and without a separator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.FileUtilities;

public class FileUtilitiesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void copiesGoIntoANewFolderOrBesideWithAnotherExtension() throws Exception {
        File book = Fixture.write(temp.getRoot(), "My Book.epub", "zipped");
        // a/b does not exist yet, so the copy is expected to create it and keep the name "My
        // Book.epub".
        File copy = FileUtilities.copyFile(book, temp.getRoot().getPath() + "/a/b");
        assertEquals(new File(temp.getRoot(), "a/b/My Book.epub"), copy);
        assertEquals("zipped", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // A null folder with "zip" puts the copy beside its source with only the extension
        // swapped: "My Book.epub" becomes "My Book.zip".
        File zip = FileUtilities.copyFile(book, null, "zip");
        assertEquals(new File(temp.getRoot(), "My Book.zip"), zip);
        assertEquals("zipped", new String(Files.readAllBytes(zip.toPath()), "UTF-8"));

        // A file with no parent folder, written in the working directory, checks that the copy
        // comes back as the relative "eBK-bare.zip".
        File bare = new File("eBK-bare.epub");
        Files.write(bare.toPath(), "zipped".getBytes("UTF-8"));
        try {
            assertEquals(new File("eBK-bare.zip"), FileUtilities.copyFile(bare, null, "zip"));
        } finally {
            // Both files are deleted in finally so a failed assertion leaves nothing in the
            // working directory.
            bare.delete();
            new File("eBK-bare.zip").delete();
        }
    }

    @Test
    public void namesSplitOnTheLastSeparator() {
        // "a/b/c.css" splits at the last slash into "a/b" and "c.css"; with no slash, as in
        // "a.css", the first part is empty.
        assertArrayEquals(new String[] {"a/b", "c.css"}, FileUtilities.splitOnLast("a/b/c.css", "/", false));
        assertArrayEquals(new String[] {"", "a.css"}, FileUtilities.splitOnLast("a.css", "/", false));
        // The split is at the last dot and the folder is dropped: "d/my.book.epub" gives "my.book"
        // and "epub", while "README" gives an empty extension.
        assertArrayEquals(new String[] {"my.book", "epub"}, FileUtilities.splitName(new File("d/my.book.epub")));
        assertArrayEquals(new String[] {"README", ""}, FileUtilities.splitName(new File("README")));
    }
}
