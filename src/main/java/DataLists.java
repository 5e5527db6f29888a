/*
 * Builds a three-column panel holding two person lists (creators and contributors) and a plain
 * string list of subjects, and handles their add, remove, up and down buttons. DataLists listens
 * to the subject list's buttons, while each EntityList listens to its own buttons and selection.
 * Adding a person opens a dialog whose body is a new Entity's form panel, so that Entity becomes
 * the stored list item. An Entity can also be rebuilt from the line its toString writes. The panel
 * and lists sit in static fields that the constructor fills, and getInstance constructs only on
 * its first call.
 */
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import shared.Information.ItemList;
import shared.Information.ListButton;
import shared.Information.ListButtonListener;

/**
 * Builds panel for creator and contributor names and subject/keyword list
 * for eBKBuilder.
 *
 */
class DataLists implements ListButtonListener {

    /**
     * Static, yet assigned by the constructor rather than at class initialisation.
     */
    private static JPanel panel;
    private static EntityList creators, contributors;
    private static ItemList subjects;
    private static DataLists INSTANCE = null ;
    /**
     * Passed as the parent frame of the entity dialog; fetched when the class is initialised.
     */
    private static eBKBuilder ebk = eBKBuilder.getInstance();

    /**
     * Creates the lists and lays them out left to right as creators, contributors, subjects; a
     * one-row, three-column grid gives each list an equal share of the width.
     */
    DataLists() {
        panel = new JPanel();
        creators = new EntityList("Creators", "creator");
        contributors = new EntityList("Contributors", "contributor");
        subjects = new ItemList("Subjects (Keywords)");
        // Subject buttons are routed to this object's execute; the two entity lists register
        // themselves in their own constructor instead.
        subjects.setButtonListener(this);
        GridLayout layout = new GridLayout(1, 3);
        layout.setVgap(1);
        layout.setHgap(1);
        panel.setLayout(layout);
        panel.add(creators.getComponent());
        panel.add(contributors.getComponent());
        panel.add(subjects.getComponent());
    }

    JPanel getPanel() {
        return panel;
    }

    EntityList getCreators() {
        return creators;
    }

    EntityList getContributors() {
        return contributors;
    }

    ItemList getSubjects() {
        return subjects;
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    static DataLists getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DataLists();
        }
        return INSTANCE;
    }

    /**
     * Remove all entries from all lists when a new book is created.
     */
    void clear() {
        // The null checks let clear run even before the constructor has filled the static lists.
        if (creators != null) {
            creators.removeAllItems();
        }
        if (contributors != null) {
            contributors.removeAllItems();
        }
        if (subjects != null) {
            subjects.removeAllItems();
        }
    }

    /**
     * Handle buttons for subjects item list.
     * 
     * {@inheritDoc}
     */
    @Override
    public void execute(ItemList list, ListButton button) {
        String item;
        // Read once before the switch; REMOVE, UP and DOWN each guard against a negative value,
        // which they treat as no selection.
        int index = list.getSelectedIndex();
        switch (button.getType()) {
            case ADD:
                // A null reply ends the action with no change; otherwise the new subject goes to
                // the end, is selected, and REMOVE is enabled.
                item = eBKBuilder.message.input("Subject or keyword", null);
                if (item != null) {
                    list.addItem(item);
                    list.setSelectedIndex(list.getListSize() - 1);
                    list.setButtonEnabled(ListButton.Type.REMOVE, true);
                    Data.hasChanged();
                }
                // Returns rather than breaks because Data.hasChanged has already been called just
                // above.
                return;
            case REMOVE:
                if (index >= 0) {
                    list.removeItem(index);
                    // REMOVE stays enabled only while items remain, and the selection is cleared
                    // so no stale index is kept.
                    list.setButtonEnabled(ListButton.Type.REMOVE, list.getListSize() > 0);
                    list.clearSelection();
                }
                break;
            case UP:
                // Moves the item up one place. For items a, b, c with c selected (index 2),
                // removing it gives a, b; reinserting at 1 gives a, c, b; index 1 is then
                // selected.
                if (index > 0) {
                    item = (String) list.getSelectedItem();
                    list.removeItem(index);
                    list.insertItemAt(index - 1, item);
                    list.setSelectedIndex(index - 1);
                }
                break;
            case DOWN:
                // The upper bound keeps the last item from moving down. With a, b, c and a
                // selected (index 0), removal gives b, c, and reinsertion at 1 gives b, a, c.
                if (index >= 0 && index < list.getListSize() - 1) {
                    item = (String) list.getSelectedItem();
                    list.removeItem(index);
                    list.addItem(index + 1, item);
                    list.setSelectedIndex(index + 1);
                }
                break;
            // Other button types leave the list alone and report no change.
            default:
                return;
        }
        // Reached by REMOVE, UP and DOWN after their break.
        Data.hasChanged();
    }

    /**
     * Show a JOptionPane custom display and show it.
     * @param role creator or contributor
     * @return new entity if OK pressed, null otherwise
     */
    Entity showEntityDialogue(String role) {
        // The new Entity's form panel is the dialog body, so the fields the user fills in are the
        // same objects the returned entity reads from.
        Entity entity = new Entity();
        JOptionPane pane = new JOptionPane(entity.getDisplay(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The dialog made by createDialog is modal, so setVisible blocks until it closes.
        pane.createDialog(ebk, "Add " + role).setVisible(true);
        // getValue holds an Integer only when a button was pressed; closing the window leaves some
        // other value, which yields null, as Cancel does.
        if (pane.getValue() instanceof Integer) {
            return (((Integer) pane.getValue()).intValue() == JOptionPane.OK_OPTION ? entity : null);
        } else {
            return null;
        }
    }

    /**
     * Display list and buttons for creators and contributors. Add/Delete
     * entries.
     */
    class EntityList extends ItemList implements ListButtonListener,
            ListSelectionListener {

        /**
         * Passed to showEntityDialogue for the dialog title, for example "Add creator".
         */
        String role;

        /**
         * Private, but still callable from the DataLists constructor because outer and inner
         * classes share private access; it registers this list as its own button and selection
         * listener.
         */
        private EntityList(String title, String role) {
            super(title);
            this.role = role;
            setButtonListener(this);
            addListSelectionListener(this);
        }

        /**
         * Buttons are enabled/disabled according to the position
         * of the selected item.
         * 
         * {@inheritDoc}
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips events fired while the selection is still changing.
            if (!e.getValueIsAdjusting()) {
                JList source = (JList) e.getSource();
                int index = source.getSelectedIndex();
                // With no selection (index -1) the buttons are left as they were. With 3 items,
                // selecting index 0 disables UP and enables DOWN, and index 2 does the reverse.
                if (index >= 0) {
                    setButtonEnabled(ListButton.Type.UP, index > 0);
                    setButtonEnabled(ListButton.Type.DOWN, index < source.getModel().getSize() - 1);
                    setButtonEnabled(ListButton.Type.REMOVE, true);
                }
            }
        }

        /**
         * Handle buttons for creators and contributors lists.
         * 
         * {@inheritDoc}
         */
        @Override
        public void execute(ItemList list, ListButton button) {
            Entity entity;
            int index = list.getSelectedIndex();
            switch (button.getType()) {
                case ADD:
                    // Uses the enclosing DataLists instance's dialog; a null result from a
                    // cancelled dialog adds nothing.
                    entity = showEntityDialogue(role);
                    if (entity != null) {
                        list.addItem(entity);
                        list.setSelectedIndex(list.getListSize() - 1);
                        list.setButtonEnabled(ListButton.Type.REMOVE, true);
                    }
                    break;
                case REMOVE:
                    if (index >= 0) {
                        list.removeItem(index);
                        list.setButtonEnabled(ListButton.Type.REMOVE, list.getListSize() > 0);
                        list.clearSelection();
                    }
                    break;
                case UP:
                    if (index > 0) {
                        // The same remove-and-reinsert move as the subject list, but the items
                        // here are Entity objects.
                        entity = (Entity) list.getSelectedItem();
                        list.removeItem(index);
                        list.insertItemAt(index - 1, entity);
                        list.setSelectedIndex(index - 1);
                    }
                    break;
                case DOWN:
                    if (index >= 0 && index < list.getListSize() - 1) {
                        entity = (Entity) list.getSelectedItem();
                        list.removeItem(index);
                        list.addItem(index + 1, entity);
                        list.setSelectedIndex(index + 1);
                    }
                    break;
                default:
                    return;
            }
            Data.hasChanged();
        }
    }

    /**
     * Simple class to store details of a creator or contributor.
     */
    static class Entity {

        private JLabel nameLabel = new JLabel("Name:");
        private JTextField nameInput = new JTextField();
        private JLabel indexLabel = new JLabel("Name in format for indexing:");
        private JTextField indexInput = new JTextField();
        private JLabel roleLabel = new JLabel("Role:");
        /**
         * Each Entity fills its combo from Role.getList at construction, in the list's sorted
         * order, so combo positions match the indexes findRole returns while the list is
         * unchanged.
         */
        private JComboBox<Role> roleSelection = new JComboBox<Role>(Role.getList().toArray(new Role[Role.getList().size()]));
        /**
         * Six rows, one for each label and field.
         */
        private JPanel panel = new JPanel(new GridLayout(6, 1));
        /**
         * Stays true for a blank entity; only the parsing constructor can clear it.
         */
        private boolean recognised = true;

        /**
         * Empty display of name, role, etc.
         */
        Entity() {
            panel.add(nameLabel);
            panel.add(nameInput);
            panel.add(indexLabel);
            panel.add(indexInput);
            panel.add(roleLabel);
            panel.add(roleSelection);
            roleSelection.setEditable(false);
        }

        /**
         * Parses the line that toString writes, splitting at the square brackets. "First Last
         * [Editor] Last, First" gives "First Last ", "Editor" and " Last, First", which are
         * trimmed into the name, role and index fields. The input needs both brackets so that
         * three pieces exist.
         */
        Entity(String entity) {
            this();
            String bits[] = entity.split("[\\u005B\\u005D]");
            this.nameInput.setText(bits[0].trim());
            this.indexInput.setText(bits[2].trim());
            // An unknown role name leaves the combo on its default item and marks the entity
            // unrecognised, which callers can check with isRecognised.
            int i = Role.findRole(bits[1].trim());
            if (i >= 0) {
                this.roleSelection.setSelectedIndex(i);
            } else {
                recognised = false;
            }
        }

        boolean isRecognised() {
            return recognised;
        }

        /**
         * Creates displayable JPanel for name Entities.
         * @return JPanel containing a display-only label and entry field for
         * name to be displayed and one for the name in correct format for use
         * in indexing, plus a role label and a combo box for role selection.
         */
        JPanel getDisplay() {
            return panel;
        }

        /**
         * Get name as entered
         */
        String getName() {
            return nameInput.getText();
        }

        String getRoleName() {
            // Returns the full role name, since Role.toString returns it.
            return roleSelection.getSelectedItem().toString();
        }

        Role getRole() {
            return (Role) roleSelection.getSelectedItem();
        }

        /**
         * Get index form of name eg Golding, William
         */
        String getIndexEntry() {
            return indexInput.getText();
        }

        /**
         * Returns line for entry in creator or contributor list.
         */
        @Override
        public String toString() {
            // Writes the name, then the role's full name in brackets, then the index form, which
            // is the layout the String constructor parses back.
            return getName() + " [" + getRole() + "] " + getIndexEntry();
        }
    }
}
