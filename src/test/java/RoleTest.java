/*
 * Tests custom roles and how Role and Entity parse their inputs. choose opens the first item of
 * menu 3, a submenu of role actions. It clicks the action whose text matches, after setting the
 * answer the action's dialog will get. Added roles are written to eBK-Roles.xml in the working
 * directory, and @After deletes that file after every test. Because of this, no test depends on
 * roles left by another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class RoleTest {

    private final File customised = new File("eBK-Roles.xml");

    @After
    public void removeTheCustomisedRoles() {
        customised.delete();
    }

    /**
     * The item is matched by its text, so only the named action is clicked. If no item matches,
     * nothing is clicked.
     */
    private void choose(String item, Object answer) throws Exception {
        JMenu role = (JMenu) eBKBuilder.getInstance().getJMenuBar().getMenu(3).getItem(0);
        Dialogs.answer(answer);
        Dialogs.onEdt(() -> {
            for (int i = 0; i < role.getItemCount(); i++)
                if (role.getItem(i).getText().equals(item))
                    role.getItem(i).doClick();
        });
    }

    @Test
    public void aRoleIsAddedOfferedDeletedAndReverted() throws Exception {
        Consumer<Component> add = panel -> {
            ((JTextField) ((Container) panel).getComponent(1)).setText("cover DESIGNER");
            ((JTextField) ((Container) panel).getComponent(3)).setText("CVD");
        };
        choose("Add ...", add);
        // The stored entry is normalised. "cover DESIGNER" becomes "Cover designer", with only the
        // first letter capital, and "CVD" becomes the lower-case key "cvd".
        assertTrue(new String(java.nio.file.Files.readAllBytes(customised.toPath()), "UTF-8")
            .contains("<entry key=\"cvd\">Cover designer</entry>"));
        assertTrue(Role.findRole("Cover designer") >= 0);
        // An entity's list form is "name [Role] index entry", so the added role must be recognised
        // when parsing it.
        DataLists.Entity entity = new DataLists.Entity("Kim Koe [Cover designer] Koe, Kim");
        assertTrue(entity.isRecognised());
        assertEquals("cvd", entity.getRole().getAbbreviation());

        // Unlike the add dialog, the delete dialog hands over the role combo box itself; the
        // answer selects the role to remove.
        Consumer<Component> delete = box -> {
            JComboBox<?> roles = (JComboBox<?>) box;
            for (int i = 0; i < roles.getItemCount(); i++)
                if (roles.getItemAt(i).toString().equals("Cover designer"))
                    roles.setSelectedIndex(i);
        };
        choose("Delete ...", delete);
        assertEquals(-1, Role.findRole("Cover designer"));
        // Deleting one role must leave the built-in ones, such as Author, in place.
        assertTrue(Role.findRole("Author") >= 0);

        // "Delete it" answers the revert confirmation; the file is then expected to be gone and
        // reported.
        choose("Revert", "Delete it");
        assertFalse(customised.exists());
        assertTrue(Dialogs.shown("eBK-Roles.xml[customised] deleted"));
    }

    @Test
    public void aPropertiesFileFoundNowhereIsReportedAndGivesNoProperties() throws Exception {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final. "not yet" makes the null check prove the call ran.
        Object[] loaded = {"not yet"};
        Dialogs.onEdt(() -> loaded[0] = Customisation.loadProperties("eBK-None.xml"));
        assertNull(loaded[0]);
        assertTrue(Dialogs.shown("Failed to load eBK-None.xml"));
    }

    @Test
    public void anAbbreviationIsCutToThreeLettersAndAShorterOneIsInvalid() {
        // Abbreviations are cut to three letters ("autx" becomes "aut"). A two-letter one such as
        // "od" marks the role invalid.
        Role role = new Role("Author", "autx");
        assertEquals("aut", role.getAbbreviation());
        assertTrue(role.isAuthor());
        assertFalse(role.invalid);
        assertTrue(new Role("Odd", "od").invalid);
    }

    @Test
    public void anEntityIsReadFromItsListForm() {
        eBKBuilder.getInstance();
        DataLists.Entity entity = new DataLists.Entity("Jane Doe [Editor] Doe, Jane");
        assertTrue(entity.isRecognised());
        assertEquals("Jane Doe", entity.getName());
        assertEquals("Doe, Jane", entity.getIndexEntry());
        assertEquals("edt", entity.getRole().getAbbreviation());
        assertEquals("Jane Doe [Editor] Doe, Jane", entity.toString());
    }
}
