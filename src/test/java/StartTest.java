/*
 * Starts the program through main and checks the window's first state. The window must show within
 * about ten seconds. It must have three tabs with only Content enabled and five menus in a fixed
 * order. The option flags, read in enum order, must spell "DNZ", with D on and Z off. The status
 * label must read "New (saved)".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.Test;

import shared.Information;

public class StartTest {

    @Test
    public void mainOpensTheWindowWithItsTabsMenusAndFlags() throws Exception {
        eBKBuilder.main(new String[0]);
        eBKBuilder frame = eBKBuilder.getInstance();
        // The window is polled for up to 100 × 100 ms, about 10 seconds, since it may show only
        // after main has returned.
        for (int wait = 0; wait < 100 && !frame.isShowing(); wait++)
            Thread.sleep(100);
        assertTrue(frame.isShowing());
        assertEquals("eBKBuilder 1.0.93", frame.getTitle());

        JTabbedPane tabs = Fixture.all(frame.getContentPane(), JTabbedPane.class).get(0);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Content", tabs.getTitleAt(0));
        assertEquals("Data", tabs.getTitleAt(1));
        assertEquals("Book", tabs.getTitleAt(2));
        assertTrue(tabs.isEnabledAt(0));
        // The Data and Book tabs start disabled, so only Content can be used at start.
        assertFalse(tabs.isEnabledAt(1));
        assertFalse(tabs.isEnabledAt(2));

        JMenuBar bar = frame.getJMenuBar();
        String[] menus = {"File", "Options", "Fonts", "Customise", "About"};
        assertEquals(menus.length, bar.getMenuCount());
        for (int i = 0; i < menus.length; i++)
            assertEquals(menus[i], bar.getMenu(i).getText());

        String flags = "";
        for (Menus.Option option : Menus.Option.values())
            flags += option.getFlag().getText();
        // The flags are joined in Menus.Option.values() order, so this also pins the order of the
        // enum constants.
        assertEquals("DNZ", flags);
        assertEquals(Information.Colour.LABEL_FOREGROUND.get(),
                Menus.Option.DELETE_INTERMEDIATE.getFlag().getForeground());
        assertEquals(Information.Colour.LABEL_BACKGROUND.get(),
                Menus.Option.ZIP_FILE.getFlag().getForeground());

        // The first JLabel found depth first in the content pane is taken to be the status line.
        JLabel status = Fixture.all(frame.getContentPane(), JLabel.class).get(0);
        assertEquals("New (saved)", status.getText());
    }
}
