/*
 * Checks that File > New guards unsaved work. A book with content, data and a publisher is filled
 * in, and New is first refused with "No": the warning must appear and nothing may change.
 * Fixture.newBook then accepts. After that every text field and list must be empty and the book
 * must count as saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NewBookTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void newAsksAboutUnsavedDataThenClearsIt() throws Exception {
        Fixture.content("My Book", Fixture.sample(temp.getRoot()));
        Fixture.data();
        // The publisher is typed so that one value can be seen to survive the refusal and then be
        // cleared.
        Fixture.type(Data.getInstance().information.getComponent(), "Publisher", "Acme");

        Dialogs.answer("No");
        Dialogs.onEdt(() -> eBKBuilder.getInstance().getJMenuBar().getMenu(0).getItem(0).doClick());
        assertTrue(Dialogs.shown("Current data has not been saved"));
        assertEquals("My Book", Data.getTitle());
        // Two entries, one for each chapter file that Fixture.sample writes.
        assertEquals(2, Content.getInstance().list.getListSize());
        assertEquals("Acme", Data.getPublisher());

        Fixture.newBook();
        assertEquals("", Data.getTitle());
        assertEquals("", Data.getIdentifier());
        assertEquals("", Data.getPublisher());
        assertEquals("", Data.getDescription());
        assertEquals("", Data.getEvent());
        assertEquals(0, Content.getInstance().list.getListSize());
        assertEquals(0, Data.getLists().getCreators().getListSize());
        assertEquals(0, Data.getLists().getSubjects().getListSize());
        // Clearing all the data leaves nothing unsaved, so the flag is expected to be true again.
        assertTrue(Data.saved);
    }
}
