/*
 * Runs a packing session in a second JVM and checks what exiting leaves behind. The test starts
 * that JVM on this class's main, passing the temporary root as its argument and pointing user.home
 * at a temporary home folder. main builds and packs a sample book into root/destination with
 * option D on, then clicks the exit item. The test then expects exit code 0, the epub present, the
 * listed build files gone, and the destination recorded as book_path in the properties file under
 * that home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exit ends the program, so it runs in a program of its own: main below.
 */
public class ExitTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Build and pack a book with option D, then File > Exit, discarding the unsaved data. */
    public static void main(String[] args) throws Exception {
        // args[0] is the test's temporary root; both sides derive "destination" from it, so the
        // two names must match.
        File folder = new File(args[0]);
        Fixture.content("My Book", Fixture.sample(new File(folder, "source")));
        Fixture.data();
        Menus.Option.DELETE_INTERMEDIATE.setState(true);
        File destination = new File(folder, "destination");
        destination.mkdirs();
        Fixture.build(destination);
        Fixture.press(Book.getInstance(null).getDisplay(), "Pack");
        // The answer is set before the click so the unsaved-data question raised on exit is met
        // with Yes.
        Dialogs.answer("Yes");
        // Item 4 of menu 0 is taken as Exit; main returns after the click, and the process ending
        // is left to that item.
        Dialogs.onEdt(() -> eBKBuilder.getInstance().getJMenuBar().getMenu(0).getItem(4).doClick());
    }

    @Test
    public void exitDeletesTheIntermediateFilesAndRemembersTheFolders() throws Exception {
        File home = temp.newFolder("home");
        // The child reuses this JVM's java binary and classpath so ExitTest and the program are
        // found. The user.home override keeps remembered folders inside the temporary folder.
        Process program = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home.getPath(),
            "ExitTest", temp.getRoot().getPath()
        ).inheritIO().start();
        // If the child has not ended in 120 seconds it is killed before the assertion fails, so a
        // hung window never outlives the test.
        boolean ended = program.waitFor(120, TimeUnit.SECONDS);
        if (!ended)
            program.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, program.exitValue());

        File destination = new File(temp.getRoot(), "destination");
        assertTrue(new File(destination, "My_Book.epub").exists());
        // Each name is also the assertion message, so a failure names the file that survived.
        for (String built : new String[] {"mimetype", "META-INF", "eBKBuilder1-book.opf",
                "eBKBuilder1-toc.ncx", "content/ch1.html", "content/css/style.css"})
            assertFalse(built, new File(destination, built).exists());

        Properties remembered = new Properties();
        remembered.loadFromXML(new FileInputStream(
            new File(home, "Application Data/Acme Studio/eBK_properties.xml")));
        assertEquals(destination.getPath(), remembered.getProperty("book_path"));
    }
}
