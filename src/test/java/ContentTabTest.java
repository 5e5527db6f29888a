/*
 * A single walk through the Content tab done by pressing its buttons: add one file, add a folder,
 * set id and title, move, retitle, remove, then add a missing file. After each step the display
 * rows and the enabled state of the window's second tab are checked. Each chooser or input dialog
 * is answered from Dialogs, queued just before the press that opens it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.Information.ListButton.Type;

public class ContentTabTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void filesAreAddedShownMovedRetitledAndRemoved() throws Exception {
        File[] chapters = Fixture.sample(temp.getRoot());
        Fixture.write(temp.getRoot(), "notes.txt", "not HTML");
        Fixture.newBook();
        Content content = Content.getInstance();
        JTabbedPane tabs = Fixture.all(eBKBuilder.getInstance().getContentPane(), JTabbedPane.class).get(0);

        Dialogs.answer(chapters[0]);
        Fixture.press(content.list, Type.ADD);
        String details = Fixture.rows(content.getDisplay());
        assertTrue(details, details.contains("File: " + chapters[0].getPath()));
        assertTrue(details, details.contains("Title: Chapter One"));
        // The stylesheet row is checked only by its start and its end; the image row must give the
        // size 40 by 20 and the quoted alt text.
        assertTrue(details, details.contains("Stylesheet: [CF"));
        assertTrue(details, details.contains("-SS0] css/style.css"));
        assertTrue(details, details.contains("-IM0] images/pic.png (40,20) \"A picture\""));
        assertTrue(details, details.contains("Opening: Chapter OneText of Chapter One"));
        // With one valid file but no id or title yet, the second tab stays disabled; it becomes
        // enabled once both are set below.
        assertFalse(tabs.isEnabledAt(1));

        Dialogs.answer(temp.getRoot());
        Fixture.press(content.getDisplay(), "Add from folder");
        assertEquals(3, content.list.getListSize());
        Dialogs.onEdt(() -> {
            Content.id.setText("id");
            Content.title.setText("A Title");
        });
        assertTrue(tabs.isEnabledAt(1));

        // Down and then Up on the first item bring chapters[0] back to the top, and each move is
        // checked through the item's file.
        Dialogs.onEdt(() -> content.list.setSelectedIndex(0));
        Fixture.press(content.list, Type.DOWN);
        assertEquals(chapters[0], ((ContentFile) content.list.getItemAt(1)).getFile());
        Fixture.press(content.list, Type.UP);
        assertEquals(chapters[0], ((ContentFile) content.list.getItemAt(0)).getFile());

        Dialogs.answer("Prologue");
        Fixture.press(content.getDisplay(), "Change title");
        assertTrue(Fixture.rows(content.getDisplay()).contains("Title: Prologue"));

        // Removing the retitled item leaves the tab enabled. Adding a file that does not exist
        // then shows its problem and disables the tab again.
        Fixture.press(content.list, Type.REMOVE);
        assertEquals(2, content.list.getListSize());
        assertFalse(((ContentFile) content.list.getItemAt(0)).getFile().equals(chapters[0]));
        assertTrue(tabs.isEnabledAt(1));

        Dialogs.answer(new File(temp.getRoot(), "missing.html"));
        Fixture.press(content.list, Type.ADD);
        assertTrue(Fixture.rows(content.getDisplay()).contains("Problem: missing.html does not exist"));
        assertFalse(tabs.isEnabledAt(1));
    }
}
