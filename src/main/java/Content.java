/*
 * Builds the Content tab as a single shared object: an identifier field and a title field above a
 * split pane, with the list of HTML content files on the left and details of the selected file on
 * the right. Files come in through the list's Add button or by scanning a folder, and each becomes
 * a ContentFile that parses itself. Button actions on the list, the folder scan and any typing in
 * the two fields all end in changed(). changed() enables the Data tab only when the list is
 * non-empty, every entry is valid and both fields hold text. Selecting an entry refreshes the
 * details panel and the Up, Down and Change title buttons, and wipe() resets everything, but only
 * when Data reports no unsaved edit.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import shared.Information;

/**
 * Tab to select html content of an ebook.
 * The user may enter:
 * . The book id [and title].
 * . A list of HTML content files
 */
class Content
  implements
  ActionListener, DocumentListener,
  ListSelectionListener, Information.ListButtonListener, FilenameFilter {

  protected static final String ID = "Identifier";
  protected static final String TITLE = "Title";
  /**
   * Start folder for both file choosers. It is updated after each approved choice, and while null
   * the chooser opens in its default directory.
   */
  protected static String userPath = null;

  protected Information.ItemList list;
  private static Information details;

  private static eBKBuilder ebk = eBKBuilder.getInstance();

  protected static JTextField title = new JTextField();
  protected static JTextField id = new JTextField();
  private Information main = Information.getInstance(false);
  private JPanel right = new JPanel(new BorderLayout());
  private JSplitPane splitPane;
  private JButton changeTitle;

  /**
   * Also serves as the FilenameFilter in the folder scan, so the scan relies on getInstance()
   * having already set it.
   */
  static Content INSTANCE = null;

  /**
   * Singleton: use getInstance()
   */
  private Content() {

    list = new Information.ItemList("Content files (HTML)");
    list.addListSelectionListener(this);
    list.setButtonListener(this);

    JPanel left = new JPanel(new BorderLayout());
    left.add(list.getComponent(), BorderLayout.CENTER);
    Box buttons = Box.createHorizontalBox();
    buttons.setOpaque(true);
    buttons.setBackground(Information.Colour.BACKGROUND.get());
    buttons.add(Box.createHorizontalGlue());
    JButton addFromFolder = new JButton("Add from folder");
    addFromFolder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(userPath);
        chooser.setDialogTitle("Source folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(ebk, "Add") == JFileChooser.APPROVE_OPTION) {
          File folder = chooser.getSelectedFile();
          // listFiles consults accept() below, so only names ending in .html or .htm are added, in
          // whatever order listFiles returns them.
          File[] html = folder.listFiles(INSTANCE);
          for (int n = 0; n < html.length; n++) {
            addContentFile(html[n]);
          }
          // Runs once after the whole batch rather than once per added file.
          changed();
          userPath = folder.getPath();
        }
      }
    });
    buttons.add(addFromFolder);
    buttons.add(Box.createHorizontalGlue());
    left.add(buttons, BorderLayout.SOUTH);

    right.add(Information.getLabel("Details"), BorderLayout.NORTH);
    details = Information.getInstance(true);
    right.add(details.getComponent(), BorderLayout.CENTER);
    changeTitle = new JButton("Change title");
    changeTitle.setEnabled(false);
    changeTitle.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The cast relies on this button being enabled only while a valid entry is selected, as
        // set in valueChanged.
        ContentFile contentFile = (ContentFile) list.getSelectedItem();
        String title = eBKBuilder.message.input("New title", contentFile.getTitle());
        // A cancelled input returns null and keeps the current title. Entering the title found in
        // the file clears the override in setTitle.
        if (title != null) {
          contentFile.setTitle(title);
        }
        list.reselect();
      }
    });
    right.add(changeTitle, BorderLayout.SOUTH);

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);

    main.addLabelledText(ID, id, true, false);
    main.addLabelledText(TITLE, title, true, false);
    main.addComponent(splitPane);
    main.setPreferredSize(eBKBuilder.DEFAULT_INNER_SIZE);

    // Every insertion or removal in either field calls changed(). changedUpdate is left empty
    // because it reports attribute changes, not text.
    id.getDocument().addDocumentListener(this);
    title.getDocument().addDocumentListener(this);
  }

  /**
   * @return the only instance
   */
  static Content getInstance() {
    if (INSTANCE == null)
      INSTANCE = new Content();
    return INSTANCE;
  }

  /**
   * @return the display for the Content tab
   */
  JComponent getDisplay() {return main.getComponent();}

  /**
   * Clear out all the data for the tab
   * @return true if there is/was no unsaved edit
   */
  static boolean clear() {return INSTANCE.wipe();}
  private boolean wipe() {
    // Refuses with false and touches nothing while Data holds unsaved edits.
    if (!Data.isSaved())
      return false;
    eBKBuilder.currentFile = null;
    details.clear();
    list.removeAllItems();
    // These lists are static and shared by all ContentFile objects, so they must be emptied along
    // with the list.
    ContentFile.getImageList().clear();
    ContentFile.getAllStylesheets().clear();
    list.setButtonEnabled(Information.ListButton.Type.ADD, true);
    list.setButtonEnabled(Information.ListButton.Type.REMOVE, false);
    list.setButtonEnabled(Information.ListButton.Type.UP, false);
    list.setButtonEnabled(Information.ListButton.Type.DOWN, false);
    changeTitle.setEnabled(false);
    Book.clear();
    Data.getInstance().clear();
    Data.setTitle(null);
    Data.setIdentifier(null);
    changed();
    // Comes after changed(), so the emptied state ends up marked saved whatever changed()
    // recorded.
    Data.setSaved(true);
    eBKBuilder.displayContentTab();
    return true;
  }
  /**
   * Implements FileNameFilter to search for html files
   */
  public boolean accept(File dir, String filename) {
    // The match is case-sensitive, so "a.HTML" is rejected. The folder argument is ignored.
    return filename.endsWith(".html") || filename.endsWith(".htm");
  }

  public void changedUpdate(DocumentEvent de) {}
  public void insertUpdate(DocumentEvent de) {changed();}
  public void removeUpdate(DocumentEvent de) {changed();}
  public void actionPerformed(ActionEvent e) {wipe();}
  public void valueChanged(ListSelectionEvent lse) {
    // Skips the intermediate events fired while a selection is still being dragged.
    if (!lse.getValueIsAdjusting()) {
      JList list = (JList) lse.getSource();
      int index = list.getSelectedIndex();
      // An index of -1 means the selection was cleared, and then the buttons and details stay as
      // they were. With three items, index 0 disables Up, and index 2 disables Down because 2 is
      // not less than 3 - 1.
      if (index >= 0) {
        this.list.setButtonEnabled(Information.ListButton.Type.UP, index > 0);
        this.list.setButtonEnabled(
          Information.ListButton.Type.DOWN,
          index < list.getModel().getSize() - 1
        );
        ContentFile contentFile = (ContentFile) this.list.getSelectedItem();
        changeTitle.setEnabled(index >= 0 && !contentFile.isInvalid());
        contentFile.display(details);
        details.validate();
        right.repaint();
      }
    }
  }
  /**
   * This is invoked after any edit that may trigger an invalid status<br>
   * . the Book and Data tabs are disabled unless the list is non-empty,
   *   all entries are valid and both title and id are filled in<br>
   */
  void changed() {
    Data.hasChanged();
    Book.clear();
    // Lengths are compared with zero, so a field holding only spaces counts as filled in.
    if (list.isEmpty() || !allEntriesValid(list) ||
        title.getDocument().getLength() == 0 ||
        id.getDocument().getLength() == 0) {
      // Only the failing case touches Book; success enables Data and leaves Book as it is.
      eBKBuilder.setBookEnabled(false);
      eBKBuilder.setDataEnabled(false);
    } else {
      eBKBuilder.setDataEnabled(true);
    }
  }

  /**
   * Check that all entries in the list are valid
   * @param list of Content files in JList form
   * @return the validity of the entries in the list
   */
  private boolean allEntriesValid(Information.ItemList list) {
    // An empty list passes this check, which is why changed() tests isEmpty separately.
    Object[] object = list.toArray();
    for (int j = 0; j < object.length; j++)
      if (((ContentFile) object[j]).isInvalid())
        return false;
    return true;
  }
  /**
   * This method pays no attention to whether the files exist or not
   * @return the short names of all the files in the list
   */
  private String[] shortFileNames() {
    String[] files = new String[list.getListSize()];
    for (int j = 0; j < files.length; j++) {
      ContentFile f = (ContentFile) list.getItemAt(j);
      // Only the last name component is kept, so files in different folders can give equal names.
      files[j] = f.getFile().getName();
    }
    return files;
  }

  protected Object[] getContentFiles() {return list.toArray();}
  public void execute(
      Information.ItemList list,
      Information.ListButton lb) {
    // Read before any change. Remove with -1 does nothing, because removeContent checks for it.
    int index = list.getSelectedIndex();
    File file = null;
    switch (lb.getType()) {
      case ADD:
        JFileChooser chooser = new JFileChooser(userPath);
        // A cancelled dialog adds nothing, but the break still reaches changed().
        if (chooser.showOpenDialog(ebk) == JFileChooser.APPROVE_OPTION) {
          file = chooser.getSelectedFile();
          addContentFile(file);
          userPath = file.getParent();
        }
        break;
      case REMOVE:
        removeContent(index);
        break;
      case UP:
        if (index > 0) {
          // The item is removed and reinserted one place earlier; for example, index 2 moves to 1,
          // and the selection follows it.
          list.insertItemAt(index - 1, list.removeItem(index));
          list.setSelectedIndex(index - 1);
          list.validate();
        }
        break;
      case DOWN:
        if (index < list.getListSize() - 1) {
          // After removal the list is one shorter, so inserting at index + 1 moves the item one
          // place later; for example, index 0 of three goes to 1.
          list.addItem(index + 1, list.removeItem(index));
          list.setSelectedIndex(index + 1);
          list.validate();
        }
        break;
      default:
        // Unknown button types return without calling changed().
        return;
    }
    changed();
  }
  /**
   * @param file to be added
   * @return the ContentFile object created for the file
   */
  protected ContentFile addContentFile(File file) {
    // The constructor parses the file, and a file that fails to parse is still added, marked
    // invalid.
    ContentFile contentFile = new ContentFile(file);
    list.setButtonEnabled(Information.ListButton.Type.REMOVE, true);
    list.addItem(contentFile);
    // Selecting the new last entry fires valueChanged, which shows its details.
    list.setSelectedIndex(list.getListSize() - 1);
    list.validate();
    return contentFile;
  }
  void removeContent(int index) {
    if (index >= 0) {
      list.removeItem(index);
      list.setButtonEnabled(
          Information.ListButton.Type.REMOVE,
          list.getListSize() > 0
      );
      // Clearing first makes selecting index 0 a real change, so the details refresh even if 0 was
      // already selected.
      list.clearSelection();
      if (list.getListSize() > 0) {
        list.setSelectedIndex(0);
      } else {
        list.clearSelection();
        // With the list now empty no index is selected, and valueChanged ignores that, so the
        // panel is cleared here.
        details.clear();
        changeTitle.setEnabled(false);
        right.validate();
        right.repaint();
      }
    }
  }
  /**
   * Unlike execute, this does not call changed(). An entry not in the list is ignored.
   */
  void removeContent(ContentFile contentFile) {
    int index = list.getIndexOf(contentFile);
    if (index >= 0)
      removeContent(index);
  }
}
