/*
 * Builds the application's menu bar. It holds File actions for new, open, save, save-as and exit,
 * an Options menu of check boxes, a Fonts menu to link or unlink a folder, a Customise menu for
 * roles, and an about menu from the Licence with three extra items. Each option is an enum
 * constant that owns its check box and a one-letter flag label whose colour follows the check box
 * state. Most actions go to listeners from other classes, while the about items open a bundled
 * text resource in a new window. The bar is made once through getInstance.
 */
import common.text.Licence;
import common.text.TextFileViewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import shared.Information;

/**
 * Fixed menu bar for eBKBuilder with code for display of help files in a JFrame.
 *
 */
class Menus extends JMenuBar {

    /**
     * Scratch references reused by each menu builder; every builder reassigns them, so after
     * construction they only hold the last ones built.
     */
    JMenu menu = null;
    JMenu submenu = null;
    JMenuItem item = null;

    ////////////////////////
    // Options menu codes //
    ////////////////////////
    
    protected enum Option {

        /**
         * The boolean is the initial check state: the first two options start checked and ZIP_FILE
         * starts unchecked.
         */
        DELETE_INTERMEDIATE("Delete intermediate files", true),
        NO_SPACES_IN_FILE_NAME("No spaces in ePUB file name", true),
        ZIP_FILE("Zip file", false);
        private OptionCheckBox checkBox;
        private String text;

        /**
         * The text must be set before the check box is created, because the OptionCheckBox
         * constructor reads getText to make its flag.
         */
        Option(String text, boolean state) {
            this.text = text;
            checkBox = new OptionCheckBox(this);
            checkBox.setText(text);
            // setState fires no action event, so the flag colour is refreshed by hand, both here
            // and in setState below.
            checkBox.setState(state);
            checkBox.setFlagState();
        }

        boolean getState() {
            return checkBox.getState();
        }

        void setState(boolean state) {
            checkBox.setState(state);
            checkBox.setFlagState();
        }

        String getText() {
            return text;
        }

        /**
         * The label shows the option's first letter, for example "D" for DELETE_INTERMEDIATE.
         */
        JLabel getFlag() {
            return checkBox.flag;
        }
    }
    
    /**
     * Check boxes for options.
     */
    static class OptionCheckBox extends JCheckBoxMenuItem implements
            ActionListener {

        JLabel flag;

        OptionCheckBox(Option option) {
            addActionListener(this);
            // Information.getLabel receives the first character of the option text.
            flag = Information.getLabel(option.getText().substring(0, 1));
            // Called here while the box is still unchecked, then again by Option once the initial
            // state has been set.
            setFlagState();
        }

        private void setFlagState() {
            flag.setForeground(getState() ? Information.Colour.LABEL_FOREGROUND.get()
                    : Information.Colour.LABEL_BACKGROUND.get());
        }

        /**
         * Runs on user clicks: the flag colour follows the new state, and the change is reported
         * through Data.hasChanged.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            setFlagState();
            Data.hasChanged();
        }
    }

    /**
     * Preferred size of each help text window.
     */
    private static final Dimension WINDOW_SIZE = new Dimension(600, 600);
    private static Menus INSTANCE = null;

    /**
     * Passed to the open and font folder listeners, and closed by Exit.
     */
    final eBKBuilder frame = eBKBuilder.getInstance();

    /**
     * The menus are added left to right in this order. The Licence's about menu comes last, with
     * three items whose listeners show text resources.
     */
    private Menus(Licence licence) {
        add(getFileMenu());
        add(getOptionsMenu());
        add(getFontsMenu());
        add(getCustomiseMenu());
        JMenu about = licence.getAboutMenu();
        item = new JMenuItem("About");
        item.addActionListener(new AboutListener(this));
        about.add(item);
        item = new JMenuItem("Conditions");
        item.addActionListener(new ConditionsListener(this));
        about.add(item);
        item = new JMenuItem("Licence");
        item.addActionListener(new LicenceListener(this));
        about.add(item);
        add(about);
    }
    
    /**
     * The licence is used only on the first call; later calls return the existing bar and ignore
     * the argument.
     */
    static Menus getInstance(Licence licence) {
        if (INSTANCE == null) {
            INSTANCE = new Menus(licence);
        }
        return INSTANCE;
    }

    private JMenu getFileMenu() {
        menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        // New book
        item = new JMenuItem("New", KeyEvent.VK_N);
        // Shortcuts are Ctrl+N here, then Ctrl+O, Ctrl+S and Ctrl+A below, with Alt+F4 for Exit.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        item.addActionListener(Content.getInstance());
        menu.add(item);
        // Open/edit
        item = new JMenuItem("Open ...", KeyEvent.VK_O);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        item.addActionListener(new Data.Opener(frame));
        menu.add(item);
        // Save to file
        item = new JMenuItem("Save ...", KeyEvent.VK_S);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        // The boolean is the only difference between the Save and Save As listeners.
        item.addActionListener(new Data.Saver(false));
        menu.add(item);
        // Save As to file
        item = new JMenuItem("Save As ...", KeyEvent.VK_A);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        item.addActionListener(new Data.Saver(true));
        menu.add(item);
        // Exit
        item = new JMenuItem("Exit", KeyEvent.VK_X);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes exit status 0 to the frame's close method.
                frame.close(0);
            }
        });
        menu.add(item);
        return menu;
    }

    private JMenu getFontsMenu() {
        menu = new JMenu("Fonts");
        menu.setMnemonic(KeyEvent.VK_F);
        // Link fonts folder
        item = new JMenuItem("Link folder ...", KeyEvent.VK_L);
        // Both items use Book.Folder and differ only in the folder type passed: FONTS or NULL.
        item.addActionListener(new Book.Folder(Book.FolderType.FONTS, frame));
        menu.add(item);
        // Unlink fonts folder
        item = new JMenuItem("Unlink folder", KeyEvent.VK_U);
        item.addActionListener(new Book.Folder(Book.FolderType.NULL, frame));
        menu.add(item);
        return menu;
    }

    /**
     * Menu to add recognised roles to those in eBK-Roles.xml.
     */
    private JMenu getCustomiseMenu() {
        menu = new JMenu("Customise");
        menu.setMnemonic(KeyEvent.VK_C);
        // Role menu
        submenu = new JMenu("Role");
        submenu.setMnemonic(KeyEvent.VK_R);
        // One listener serves all three items and tells them apart by item text, so these labels
        // must stay exactly "Add ...", "Delete ..." and "Revert".
        ActionListener listener = new Role.Listener();
        // Add role
        item = new JMenuItem("Add ...", KeyEvent.VK_A);
        item.addActionListener(listener);
        submenu.add(item);
        // Delete role
        item = new JMenuItem("Delete ...", KeyEvent.VK_D);
        item.addActionListener(listener);
        submenu.add(item);
        // Revert roles
        item = new JMenuItem("Revert", KeyEvent.VK_R);
        item.addActionListener(listener);
        submenu.add(item);
        menu.add(submenu);
        return menu;
    }

    /**
     * Options menu.
     * 
     * @return Options menu.
     */
    private JMenu getOptionsMenu() {
        menu = new JMenu("Options");
        menu.setMnemonic(KeyEvent.VK_O);
        // These are the check boxes created with the enum constants, so the menu shows their
        // current state and shares their flags.
        OptionCheckBox checkItem = Option.DELETE_INTERMEDIATE.checkBox;
        menu.add(checkItem);
        checkItem = Option.NO_SPACES_IN_FILE_NAME.checkBox;
        menu.add(checkItem);
        checkItem = Option.ZIP_FILE.checkBox;
        menu.add(checkItem);
        return menu;
    }

    /**
     * Display a text resource in a new window.
     */
    private void displayResource(String resource) {
        // Each call opens a separate window; if the resource cannot be read, only a warning is
        // shown.
        try {
            final JFrame help = new JFrame(eBKBuilder.SOFTWARE);
            TextFileViewer view = new TextFileViewer(
                    this.getClass().getResource(resource));
            view.setPreferredSize(WINDOW_SIZE);
            help.getContentPane().add(view);
            help.pack();
            help.setVisible(true);
        } catch (IOException e) {
            eBKBuilder.message.warning("Failed to open resource: " + resource);
        }
    }

    /**
     * Listener that displays the about help file in the resources folder.
     */
    static class AboutListener implements ActionListener {

        /**
         * Holds the bar so this static nested listener can call its private displayResource; the
         * two listeners below do the same.
         */
        final Menus menus;

        AboutListener(Menus menus) {
            this.menus = menus;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            menus.displayResource("about.txt");
        }
    }

    /**
     * Listener that displays the conditions help file in the resources folder.
     */
    static class ConditionsListener implements ActionListener {

        final Menus menus;

        ConditionsListener(Menus menus) {
            this.menus = menus;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            menus.displayResource("conditions.txt");
        } 
    }

    /**
     * Listener that displays the GPL Version 3 license text in the resources folder.
     */
    static class LicenceListener implements ActionListener {

        final Menus menus;

        LicenceListener(Menus menus) {
            this.menus = menus;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            menus.displayResource("gpl-3.0.txt");
        } 
    }
}
