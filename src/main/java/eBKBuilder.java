/*
 * Builds and runs the main application window as one static instance, with tabs for content, data
 * and book views, plus a file-status line and option flags across the top. The constructor loads
 * saved properties from an XML file under the user's home directory and restores each view's
 * working path from them, falling back to the working directory. Static helpers let other classes
 * enable tabs, switch to the content tab and update the status line. Closing, from the window or
 * the Context callback, goes through close, which exits only when Data reports itself saved and
 * stores the paths back first.
 */
import common.message.Context;
import common.message.Notifier;
import common.text.Licence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import shared.FileUtilities;
import shared.Information;

public class eBKBuilder extends JFrame implements Context {

    protected static final String VERSION_NUMBER = "1";
    protected static final String VERSION = VERSION_NUMBER + "." + "0";
    private static final int BUILD = 2223 - 2130;
    static final String NAME = "eBKBuilder";

    /**
     * BUILD evaluates to 93, so SOFTWARE reads "eBKBuilder 1.0.93".
     */
    protected static final String SOFTWARE = NAME + " " + VERSION + "." + BUILD;

    protected static final Dimension DEFAULT_DISPLAY_SIZE = new Dimension(1000, 750);
    protected static final Dimension DEFAULT_INNER_SIZE = new Dimension(800, 600);

    /**
     * Tab indices follow the order in which the constructor adds the tabs; reordering the addTab
     * calls would need these changed to match.
     */
    private static final int CONTENT_TAB = 0;
    private static final int DATA_TAB = 1;
    private static final int BOOK_TAB = 2;

    private static JTabbedPane tabbed;

    private static JLabel fileStatus;

    protected static Notifier message;

    protected static File currentFile = null;

// Persistent properties

    static final String separator = System.getProperty("file.separator");
    /**
     * Built with the platform separator; the parent directories are created only when close stores
     * the properties.
     */
    static final String PERSISTENT_PROPERTIES = System.getProperty("user.home")
                                              + separator
                                              + "Application Data"
                                              + separator
                                              + "Acme Studio"
                                              + separator
                                              + "eBK_properties.xml";

    static final String CONTENT_PATH = "content_path";
    static final String DATA_PATH = "data_path";
    static final String BOOK_PATH = "book_path";
    static String DEFAULT_USER_PATH = System.getProperty("user.dir");

    /**
     * Declared before INSTANCE, so static initialisation creates it before the constructor loads
     * into it; placed below INSTANCE, the constructor would find it null.
     */
    static Properties persistent = new Properties();

// Singleton
    static final eBKBuilder INSTANCE = new eBKBuilder();

// Licence
    private Licence licence = new Licence(this, "ebKBuilder", "2013", VERSION, Integer.toString(BUILD));

    public eBKBuilder() {

        try {
            // A missing or unreadable file leaves the properties empty, so each path below falls
            // back to DEFAULT_USER_PATH.
            persistent.loadFromXML(new FileInputStream(new File(PERSISTENT_PROPERTIES)));
        } catch(FileNotFoundException fnf) {

        } catch(IOException ioe) {

        }

        setTitle(SOFTWARE);

        setPreferredSize(DEFAULT_DISPLAY_SIZE);
        Information.Colour.BACKGROUND.set(UIManager.getColor("TabbedPane.contentAreaColor"));
        Information.Colour.LABEL_BACKGROUND.set(new Color(0, 0, 100));
        Information.Colour.SELECTABLE.set(new Color(150, 150, 200));

// Notifier
        message = new Notifier(this);

// Menu
        setJMenuBar(Menus.getInstance(licence));

        JPanel head = new JPanel(new BorderLayout());
// File Status
        fileStatus = Information.getLabel(null);
        // fileStatus must exist before this call, which sets its text; with no file yet it shows
        // "New (saved)".
        setCurrentFileStatus(true);
        add(head, BorderLayout.NORTH);
        head.add(fileStatus, BorderLayout.CENTER);

// Tabs
        tabbed = new JTabbedPane();
        add(tabbed, BorderLayout.CENTER);
    // Content tab
        tabbed.addTab("Content", Content.getInstance().getDisplay());
    // Data tab
        tabbed.addTab("Data", Data.getInstance().getDisplay());
        // Called only after the Data tab is added, since setEnabledAt throws for an index the pane
        // does not yet have.
        setDataEnabled(false);
    // Book tab
        tabbed.addTab("Book", Book.getInstance(this).getDisplay());
        setBookEnabled(false);
    // Change listener
        tabbed.addChangeListener(Data.getInstance());

// Option flags
        JPanel flags = new JPanel(new GridLayout(1, Menus.Option.values().length, 1, 1));
        flags.setBorder(
            BorderFactory.createTitledBorder(
                Information.getLineBorder(),
                "OPTIONS",
                TitledBorder.CENTER,
                TitledBorder.TOP,
                new Font(Font.SANS_SERIF, Font.PLAIN, 10),
                Information.Colour.FOREGROUND.get()
            )
        );
        flags.setBackground(Information.Colour.LABEL_BACKGROUND.get());
        for(Menus.Option option : Menus.Option.values())
            flags.add(option.getFlag());
        head.add(flags, BorderLayout.EAST);

        Content.userPath = persistent.getProperty(CONTENT_PATH);
        if(Content.userPath == null)
            Content.userPath = DEFAULT_USER_PATH;

        Data.userPath = persistent.getProperty(DATA_PATH);
        if(Data.userPath == null)
            Data.userPath = DEFAULT_USER_PATH;

        Book.userPath = persistent.getProperty(BOOK_PATH);
        if(Book.userPath == null)
            Book.userPath = DEFAULT_USER_PATH;


    }

    static eBKBuilder getInstance() {
        return INSTANCE;
    }

    static String getVersion() {
        return SOFTWARE;
    }

    static void setDataEnabled(boolean enabled) {
        tabbed.setEnabledAt(DATA_TAB, enabled);
        // Enabling also rebuilds the data display each time; disabling leaves the display as it
        // is.
        if(enabled)
            Data.getInstance().buildDisplay();
    }

    static void setBookEnabled(boolean enabled) {
        tabbed.setEnabledAt(BOOK_TAB, enabled);
    }

    static void displayContentTab() {
        tabbed.setSelectedIndex(CONTENT_TAB);
    }

    static void setFileStatus(File file, boolean isSaved) {
        // A null file keeps the previous current file, so setCurrentFileStatus only updates the
        // saved marker; with no file ever set and isSaved false the text is "New (not saved)".
        if(file != null)
            currentFile = file;
        String currentStatus = (currentFile == null ? "New" : currentFile.getPath())
                             + " (" + (isSaved ? "" : "not ") + "saved)";
        fileStatus.setText(currentStatus);
    }

    static void setCurrentFileStatus(boolean isSaved) {
        setFileStatus(null, isSaved);
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch(InterruptedException e) {}
                    final eBKBuilder frame = eBKBuilder.getInstance();
                    frame.addWindowListener(
                        new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent we) {
                                close(0);
                            }
                        }
                    );
                    // The default close action is turned off so the window listener's call to
                    // close can refuse to exit while data is unsaved.
                    frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                    frame.pack();
                    // Must follow pack so the frame's size is known; a 1920x1080 screen and a
                    // 1000x750 frame place it at 460, 165.
                    frame.centre();
                    frame.setVisible(true);
                }
            }
        );
    }

    private void centre() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(
            (int)(Math.floor((screen.getWidth() - getWidth()) / 2)),
            (int)(Math.floor((screen.getHeight() - getHeight()) / 2))
        );
    }

    @Override
    public String userName() {
        return SOFTWARE;
    }

    @Override
    public JFrame userWindow() {
        return INSTANCE;
    }

    @Override
    public void closeUser(int status) {
        // Shows a notice first, then takes the same path as closing the window, so it too may
        // return without exiting.
        message.notify("Closing ...");
        close(status);
    }

    static void close(int value) {
        // Returns without exiting when Data reports unsaved work, so the window stays open.
        if(!Data.isSaved())
            return;

        if(Menus.Option.DELETE_INTERMEDIATE.getState())
            FileUtilities.markIntermediateForDeletion();

        try {
            persistent.setProperty(CONTENT_PATH, Content.userPath);
            persistent.setProperty(DATA_PATH, Data.userPath);
            persistent.setProperty(BOOK_PATH, Book.userPath);
            // Creates the properties directory on first use; errors while storing are caught here,
            // so System.exit is still reached.
            new File(PERSISTENT_PROPERTIES).getParentFile().mkdirs();
            persistent.storeToXML(new FileOutputStream(PERSISTENT_PROPERTIES), "eBKBuilder persistent properties");
        } catch(FileNotFoundException fnf) {

        } catch(IOException ioe) {

        }
        System.exit(value);
    }

}
