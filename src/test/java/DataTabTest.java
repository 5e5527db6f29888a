/*
 * Edits the Data tab's creator, contributor and subject lists through their buttons. Meanwhile it
 * follows the enabled state of the window's third tab. That tab is disabled with language "e" and
 * one creator, enabled with "en", and disabled again once the last creator is removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.Information.ItemList;
import shared.Information.ListButton;
import shared.Information.ListButton.Type;

public class DataTabTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void listsAreEditedAndTheBookTabFollowsCreatorAndLanguage() throws Exception {
        Fixture.content("My Book", Fixture.sample(temp.getRoot()));
        JTabbedPane tabs = Fixture.all(eBKBuilder.getInstance().getContentPane(), JTabbedPane.class).get(0);
        ItemList creators = Data.getLists().getCreators();
        // A one-letter language keeps the third tab disabled even after a creator is added; typing
        // "en" enables it.
        Fixture.type(Data.getInstance().information.getComponent(), "Language", "e");
        Fixture.addEntity(creators, "Jane Doe", "Doe, Jane", "Author");
        assertFalse(tabs.isEnabledAt(2));
        Fixture.type(Data.getInstance().information.getComponent(), "Language", "en");
        assertTrue(tabs.isEnabledAt(2));

        Fixture.addEntity(creators, "John Roe", "Roe, John", "Illustrator");
        // toString gives the name, the role in brackets, then the sort form. The second creator is
        // added last, and Up then Down move it to the top and back.
        assertEquals("John Roe [Illustrator] Roe, John", creators.getItemAt(1).toString());
        Fixture.press(creators, Type.UP);
        assertEquals("John Roe [Illustrator] Roe, John", creators.getItemAt(0).toString());
        Fixture.press(creators, Type.DOWN);
        assertEquals("Jane Doe [Author] Doe, Jane", creators.getItemAt(0).toString());
        Fixture.addEntity(Data.getLists().getContributors(), "Ann Poe", "Poe, Ann", "Editor");
        assertEquals(1, Data.getLists().getContributors().getListSize());

        ItemList subjects = Data.getLists().getSubjects();
        // Each Add takes its text from a queued input answer. History is added second, moved up to
        // first and then removed.
        Dialogs.answer("Fiction");
        Fixture.press(subjects, Type.ADD);
        Dialogs.answer("History");
        Fixture.press(subjects, Type.ADD);
        Fixture.press(subjects, Type.UP);
        assertEquals("History", subjects.getItemAt(0));
        Fixture.press(subjects, Type.REMOVE);
        // Down is executed directly with nothing selected after the removal. The list must be left
        // with Fiction alone.
        Dialogs.onEdt(() -> Data.getLists().execute(subjects, down(subjects)));
        assertEquals(1, subjects.getListSize());
        assertEquals("Fiction", subjects.getItemAt(0));

        Dialogs.onEdt(() -> creators.setSelectedIndex(0));
        Fixture.press(creators, Type.REMOVE);
        // The same unselected Down after removing a creator must leave the single remaining
        // creator; removing that one too empties the list and disables the tab.
        Dialogs.onEdt(() -> Data.getLists().getCreators().execute(creators, down(creators)));
        assertEquals(1, creators.getListSize());
        Dialogs.onEdt(() -> creators.setSelectedIndex(0));
        Fixture.press(creators, Type.REMOVE);
        assertEquals(0, creators.getListSize());
        assertFalse(tabs.isEnabledAt(2));
    }

    /** The list's Down button, as pressed with nothing selected after a removal. */
    private static ListButton down(ItemList list) {
        // Buttons are found in component order and picked by the Type's ordinal, so this depends
        // on the buttons being laid out in the order of Type's constants.
        return Fixture.all(list.getComponent(), ListButton.class).get(Type.DOWN.ordinal());
    }
}
