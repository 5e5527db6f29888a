/*
 * Drives the window's menus by position and checks the state each item changes. menu(index)
 * fetches a top-level menu from the window's menu bar. Index 1 holds the options, 2 the fonts
 * folder and 4 the About texts. Dialog answers are set before each click that raises a dialog, and
 * every click runs through Dialogs.onEdt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.text.TextFileViewer;
import shared.Information;

public class MenusTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private JMenu menu(int index) {
        return eBKBuilder.getInstance().getJMenuBar().getMenu(index);
    }

    @Test
    public void optionsSetTheirFlagsAndMarkTheBookChanged() throws Exception {
        Fixture.newBook();
        JMenu options = menu(1);
        // The text check pins index 2 to the Zip file item before clicking it, so a reordered menu
        // fails here rather than later.
        assertEquals("Zip file", options.getItem(2).getText());
        Dialogs.onEdt(() -> options.getItem(2).doClick());
        assertTrue(Menus.Option.ZIP_FILE.getState());
        // An option that is on shows its flag in the label foreground colour. Setting it also
        // counts as an unsaved change, so Data.saved is expected to be false.
        assertEquals(Information.Colour.LABEL_FOREGROUND.get(), Menus.Option.ZIP_FILE.getFlag().getForeground());
        assertFalse(Data.saved);
        // Clicking item 0 flips the delete option, and the test expects it to end off. Its flag
        // then drops to the label background colour.
        Dialogs.onEdt(() -> options.getItem(0).doClick());
        assertFalse(Menus.Option.DELETE_INTERMEDIATE.getState());
        assertEquals(Information.Colour.LABEL_BACKGROUND.get(),
            Menus.Option.DELETE_INTERMEDIATE.getFlag().getForeground());
    }

    @Test
    public void fontsFolderIsLinkedAndUnlinked() throws Exception {
        eBKBuilder.getInstance();
        // The temporary root is the answer to the folder chooser that item 0 opens. Both the
        // stored path and the label must show it.
        Dialogs.answer(temp.getRoot());
        Dialogs.onEdt(() -> menu(2).getItem(0).doClick());
        assertEquals(temp.getRoot().getPath(), Book.getFontsFolderPath());
        assertEquals(temp.getRoot().getPath(), Book.fontsFolderPath.getText());
        // Item 1 clears the link: the path becomes null and the label shows the placeholder text.
        Dialogs.onEdt(() -> menu(2).getItem(1).doClick());
        assertNull(Book.getFontsFolderPath());
        assertEquals("Fonts folder not specified", Book.fontsFolderPath.getText());
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachText() throws Exception {
        JMenu about = menu(4);
        Dialogs.onEdt(() -> about.getItem(0).doClick());
        assertTrue(Dialogs.shown("1.0 (build 93)"));
        String[] texts = {"builds an ePUB", "no warranty", "GNU General Public License, version 3"};
        for (int item = 1; item <= 3; item++) {
            Dialogs.onEdt(about.getItem(item)::doClick);
            // The newest frame is taken to be the last in getFrames. Disposing it after each check
            // closes the viewer before the next item opens another.
            Frame shown = Frame.getFrames()[Frame.getFrames().length - 1];
            assertTrue(shown.isShowing());
            TextFileViewer viewer = Fixture.all(shown, TextFileViewer.class).get(0);
            String text = Fixture.all(viewer, JTextArea.class).get(0).getText();
            // The whole text is the failure message, so a wrong document shows what was loaded
            // instead.
            assertTrue(text, text.contains(texts[item - 1]));
            ((JFrame) shown).dispose();
        }
    }
}
