/*
 * Keeps a lazily loaded, sorted list of roles, each with a full name and a three-letter
 * abbreviation, read from a properties file whose keys are abbreviations and whose values are full
 * names. The list and the Properties object are static and shared, and getList loads both on first
 * use. The Listener changes the Properties for the add, delete and revert menu items and writes
 * them back. It then sets the list to null, so the next getList reloads both from the file.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Retrieve roles with their abbreviations from properties file for combo list
 * and creation of opf.
 *
 */
class Role implements Comparable<Role> {

    private static ArrayList<Role>  list = null;
    private static Properties       roles = null;
    /**
     * Comment at head of the roles properties file eBK-Roles.xml.
     */
    private static final String COMMENT = "Epublisher recognised roles";
    /**
     * Name of the properties file to load roles from via Customisation.loadProperties.
     */
    private static final String ROLES = "eBK-Roles.xml";
    /**
     * Used only for its message object, when loading fails or an unknown menu item arrives.
     */
    private static final eBKBuilder ebkBuilder = eBKBuilder.getInstance();
    private static final String AUTHOR = "aut";


	  private String full;
    private String abbr;
    /**
     * Set when the abbreviation is shorter than three characters; loadRoles drops such roles.
     */
    boolean invalid = false;

    /**
     * Longer abbreviations are cut to three characters, so "auth" becomes "aut"; abbreviations of
     * exactly three are kept as given.
     */
    Role(String fullName, String abbreviation) {
        full = fullName;
        if(abbreviation.length() > 3) {
            abbreviation = abbreviation.substring(0, 3);  // trim to first 3 characters for 3-letter abbr.
        }else if(abbreviation.length() < 3) {
            invalid = true;
        }
        abbr = abbreviation;
    }

    @Override
    public int compareTo(Role r) {
        // Orders by full name only, using String.compareTo, so upper-case letters sort before
        // lower-case ones.
        return full.compareTo(r.full);
    }

    public boolean isAuthor() {
        return abbr.equals(AUTHOR);
    }

    @Override
    public String toString() {
        return full;
    }

    /**
     * Searches the list by full name; the returned index is the role's position in the sorted
     * list, or -1 when no role matches.
     */
    static int findRole(String name) {
		    for(Role role : getList()) {
                if(name.equals(role.toString())) {
                    return list.indexOf(role);
                }
        }
				return -1;
    }

    String getAbbreviation() {
        return abbr;
    }
    
    static ArrayList<Role> getList() {
        if(list == null) {
            loadRoles();
        }
        return list;
    }
    
    private static void loadRoles() {
        if(list != null) {
            return ;
        }
        // Created before loading, so a missing file leaves an empty, non-null list and later
        // getList calls do not try again.
        list = new ArrayList();
        roles = Customisation.loadProperties(ROLES);
        if(roles == null) {
            ebkBuilder.message.fatal("Cannot locate " + ROLES);
            return ;
        }
        if(!roles.isEmpty()) {
            // Each key is an abbreviation and its value is the full name.
            Enumeration <String> names = (Enumeration <String>) roles.propertyNames();
            while(names.hasMoreElements()){
                String abbr = names.nextElement();
                Role r = new Role(roles.getProperty(abbr), abbr);
                if(!r.invalid) {
                    list.add(r);
                }
            }
            // Sorting by full name sets the order that combo boxes and findRole indexes rely on.
            Collections.sort(list);           
        }
    }

    /**
     * Upper-cases only the first character, so "book designer" becomes "Book designer"; an empty
     * string has no first character and throws.
     */
    static String capitalise(String c) {
        StringBuffer sb = new StringBuffer(c);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }



    /**
     * Listener for role menu to create or delete values for combo list from
     * the properties file
     *
     */
    static class Listener implements ActionListener {

        /**
         * The form and its fields persist across actions, so text from a previous Add is still
         * shown the next time.
         */
        JPanel addPanel = new JPanel(new GridLayout(4, 1));
        JTextField roleInput = new JTextField();
        JTextField abbrInput = new JTextField();
        String role = "role";

        Listener() {
            addPanel.add(new JLabel("Role:"));
            addPanel.add(roleInput);
            addPanel.add(new JLabel("Abbreviation (3 letters):"));
            addPanel.add(abbrInput);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            String menu = ((JMenuItem) source).getText();
            // Makes sure roles is loaded before it is changed below.
            getList(); // check that properties are loaded
            if (menu.equals("Add ...")) {
                if(Customisation.addDialogue(addPanel, role)) {
                    // The key is the lower-cased abbreviation and the value is the capitalised
                    // role: input of "BKD" and "BOOK DESIGNER" stores bkd = Book designer.
                    roles.setProperty(abbrInput.getText().toLowerCase(),
                            capitalise(roleInput.getText().toLowerCase()));
                    Customisation.storeProperties(roles, ROLES, COMMENT);
                    // Dropping the list makes the next getList reload both roles and list from the
                    // stored file.
                    list = null;
                    return ;
                }
            } else if(menu.equals("Delete ...")) {
                // combo box of values from the loaded role list
                JComboBox<Role> delete = new JComboBox<Role>(getList().toArray(new Role[getList().size()]));
                if(Customisation.deleteDialogue(delete, role)) {
                    Role r = (Role) delete.getSelectedItem();
                    // Removes the property keyed by the selected role's abbreviation.
                    roles.remove(r.getAbbreviation());
                    Customisation.storeProperties(roles, ROLES, COMMENT);
                    list = null;
                }
            } else if(menu.equals("Revert")){
                // The list is reset whatever the dialog returns.
                Customisation.revertDialogue(ROLES, role);
                list = null;
            } else {
                ebkBuilder.message.notify(menu);
            }
        }
    }
}
