import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import shared.FileUtilities;

/**
 * Class to allow dialogue for customising lists
 */
class Customisation {

  private static final String IN_JAR_DATA = "data";
  private static eBKBuilder ebk = eBKBuilder.getInstance();
  /**
   * Starting folder for the Move chooser; it then follows the last folder chosen.
   */
  private static String userPath = System.getProperty("user.dir");
  static Customisation INSTANCE = null;

  private Customisation() {}
  static Customisation getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new Customisation();
    }
    return INSTANCE;
  }
  /**
   * Store the properties as XML in the named file
   * @param properties properties to store
   * @param name of file for properties
   * @param footer description of the properties
   */
  static void storeProperties(
    Properties properties, String name, String footer) {
    try {
      // A relative name is resolved against the working directory.
      FileOutputStream fos = new FileOutputStream(new File(name));
      properties.storeToXML(fos, footer);
      fos.close();
    } catch (IOException ioe) {
      eBKBuilder.message.error("Failed to update " + footer, ioe);
    }
  }
  /**
   * Load the properties from the named file
   * @param fileName for the properties
   * @return the new Properties
   */
  static Properties loadProperties(String fileName) {
    return getInstance().getProperties(fileName);
  }
  private Properties getProperties(String fileName) {
    /*
     * Properties may be loaded from 2 places, in this order:
     * . the "data" folder in the package containing the class files (in-jar)
     * . the local file, whose properties override the in-jar ones
     */
    InputStream[] properties = new InputStream[2];
    Properties result = null;
    for (int i = 0; i < properties.length; i++) properties[i] = null;
    for (int j = 0; j < properties.length; j++) {
      switch (j) {
        case 0:	// In-jar
          try {
            // Resolved relative to this class's package, i.e. "data/" plus fileName inside the
            // jar.
            URL url = getClass().getResource(IN_JAR_DATA + "/" + fileName);
            if (url != null) properties[0] = url.openStream();
          } catch (IOException e) {
            System.out.println("Exception (url): " + e.getMessage());
          }
          break;
        case 1:	// Local
          try {
            // A missing local file is logged and skipped; the in-jar values then stand alone.
            properties[1] =
              new FileInputStream(new File(fileName));
          } catch (IOException e) {
            System.out.println("Exception (local): " + e.getMessage());
          }
          break;
        default:
          break;
      }
      try {
        if (properties[j] != null) {
          // The earlier result becomes the defaults, so local keys override in-jar ones. E.g. jar
          // a=1,b=2 and local b=3 give getProperty("b") = "3" and getProperty("a") = "1".
          Properties previous =
            result == null?
              new Properties() :
              new Properties(result);
          previous.loadFromXML(properties[j]);
          result = previous;
          properties[j].close();
        }
      } catch (IOException e) {
        System.out.println("Exception: " + e.getMessage());
      }
    }
    // Null when neither source could be read; callers receive null.
    if (result == null)
      eBKBuilder.message.system("Failed to load " + fileName);
    else
      result.propertyNames();
    return result;
  }
  /**
   * @param component to display in the dialogue
   * @param title of the dialogue
   */
  static boolean openDialogue(JComponent component, String title) {
    JOptionPane op = new JOptionPane(component, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialogue = op.createDialog(ebk, title);
    dialogue.setVisible(true);
    // Closing the window leaves no Integer value, so it counts as cancel.
    return op.getValue() instanceof Integer
      && ((Integer) op.getValue()).intValue() == JOptionPane.OK_OPTION;
  }
  /**
   * @param component to display in the dialogue
   * @param name of List (added to title)
   */
  static boolean addDialogue(JComponent component, String name) {
    return openDialogue(component, "Add " + name);
  }
  /**
   * @param component to display in the dialogue
   * @param name of List (added to title)
   */
  static boolean deleteDialogue(JComponent component, String name) {
    return openDialogue(component, "Delete " + name);
  }
  /**
   * @param localFile to export
   * @param listName name of the list
   */
  static void revertDialogue(String localFile, String listName) {
    Object[] options = new Object[] {
      "Delete it", "Move it", "Do nothing - Cancel"
    };
    String question =
      "What do you want to do with the customised list of " + listName + "s?";
    // Closing the dialogue returns -1, which matches no option, so nothing happens.
    int choice = JOptionPane.showOptionDialog(
      ebk,
      question,
      "Revert to default list of " + listName + "s",
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      options,
      options[0]
    );
    for (int j = 0; j < options.length; j++) {
			if (j == choice) {
        File file = new File(localFile);
        String decorated = file.getName() + "[customised]";
        // Existence is checked only after a choice has been made.
        if (!file.exists()) {
          eBKBuilder.message.notify(localFile + " not found");
          return;
        }
        File destination;
        switch(j) {
          case 0:
            eBKBuilder.message.notify(
              decorated +
              (file.delete()? " " : " could not be ") + "deleted"
            );
            break;
          case 1:
            destination = null;
            JFileChooser chooser = new JFileChooser(userPath);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(ebk) == JFileChooser.APPROVE_OPTION) {
              destination = chooser.getSelectedFile();
              userPath = destination.getPath();
              if ((new File(destination, localFile)).exists() &&
                  !eBKBuilder.message.confirm(
                  " - warning",
                  decorated + " already exists in " + destination.getPath(),
                  "Do you wish to continue", true)) {
                return;
              }
              try {
                FileUtilities.copyFile(file, destination.getPath());
                eBKBuilder.message.notify(
                  decorated + " copied to " + destination.getName()
                );
              } catch (IOException ioe) {
                eBKBuilder.message.notify(
                  decorated + " could not be copied to " + destination.getName()
                );
                // A failed copy breaks out before the delete, so the customised file is kept.
                break;
              }
              eBKBuilder.message.notify(
                decorated +
                (file.delete()? " " : " could not be ") + "deleted"
              );
            }
            break;
          // "Do nothing - Cancel" ends up here and only logs the choice.
          default:
            System.out.println("Option = " + j);
            break;
        }
      }
    }
  }
}
