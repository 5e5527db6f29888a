import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import shared.Information;

/**
 * A sample book on disk, and the steps a user takes in the window, for the tests.
 */
class Fixture {

    /** Write a text file, with its folders. */
    static File write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        // Makes the parent folders first, so nested paths such as "css/style.css" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An XHTML chapter with a stylesheet and an image nested in its body. */
    static File chapter(File folder, String name, String title, String css, String image) throws IOException {
        return write(folder, name,
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title>"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\"/></head>"
            + "<body><h1>" + title + "</h1><div><p>Text of " + title
            + " <img src=\"" + image + "\" alt=\"A picture\" width=\"40\" height=\"20\"/></p></div></body></html>\n");
    }

    /** Two chapters, their stylesheet and image, and a fonts folder. */
    static File[] sample(File folder) throws IOException {
        write(folder, "css/style.css", "body { margin: 1em; }\n");
        // A real 40 by 20 PNG, matching the width and height written into each chapter's img tag.
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        new File(folder, "images").mkdirs();
        ImageIO.write(picture, "png", new File(folder, "images/pic.png"));
        write(folder, "fonts/Sample.ttf", "not really a font");
        return new File[] {
            chapter(folder, "ch1.html", "Chapter One", "css/style.css", "images/pic.png"),
            chapter(folder, "ch2.html", "Chapter Two", "css/style.css", "images/pic.png")
        };
    }

    /** File > New, discarding what was not saved. */
    static void newBook() throws Exception {
        // An unsaved book makes File > New ask first; the "Yes" must be queued before the click,
        // or the dialogue would block.
        if (!Data.saved)
            Dialogs.answer("Yes");
        // Menu 0, item 0 is File > New; clicks run on the event dispatch thread.
        Dialogs.onEdt(() -> eBKBuilder.getInstance().getJMenuBar().getMenu(0).getItem(0).doClick());
    }

    /** Type the identifier and title and add the files, as the Content tab does. */
    static void content(String title, File... files) throws Exception {
        newBook();
        Dialogs.onEdt(() -> {
            for (File file : files)
                Content.getInstance().addContentFile(file);
            Content.id.setText("urn:isbn:978-0-00-000000-0");
            Content.title.setText(title);
        });
    }

    /** Fill in the Data tab: language, a creator and a subject. */
    static void data() throws Exception {
        type(Data.getInstance().information.getComponent(), "Language", "en");
        addEntity(Data.getLists().getCreators(), "Jane Doe", "Doe, Jane", "Author");
        Dialogs.answer("Fiction");
        press(Data.getLists().getSubjects(), Information.ListButton.Type.ADD);
    }

    /** Add a creator or contributor through the list's + button and its dialogue. */
    static void addEntity(Information.ItemList list, String name, String index, String role) throws Exception {
        Consumer<Component> fill = panel -> {
            // The dialogue alternates labels and inputs: name at 1, index entry at 3, role box at
            // 5. Reordering the dialogue breaks these indices.
            List<Component> parts = Arrays.asList(((Container) panel).getComponents());
            ((JTextField) parts.get(1)).setText(name);
            ((JTextField) parts.get(3)).setText(index);
            JComboBox<?> roles = (JComboBox<?>) parts.get(5);
            // Selects by displayed text; with no match the box keeps its current role.
            for (int i = 0; i < roles.getItemCount(); i++)
                if (roles.getItemAt(i).toString().equals(role))
                    roles.setSelectedIndex(i);
        };
        Dialogs.answer(fill);
        press(list, Information.ListButton.Type.ADD);
    }

    /** Press a list's button. */
    static void press(Information.ItemList list, Information.ListButton.Type type) throws Exception {
        // Every button of that type is clicked, so a list with two such buttons gets two clicks.
        Dialogs.onEdt(() -> {
            for (Information.ListButton button : all(list.getComponent(), Information.ListButton.class))
                if (button.getType() == type)
                    button.doClick();
        });
    }

    /** Press the button with the text. */
    static void press(Component within, String text) throws Exception {
        Dialogs.onEdt(() -> {
            for (AbstractButton button : all(within, AbstractButton.class))
                if (text.equals(button.getText()))
                    button.doClick();
        });
    }

    /** Type into the text field that follows the label. */
    static void type(Component within, String label, String text) throws Exception {
        Dialogs.onEdt(() -> {
            List<Component> all = all(within, Component.class);
            // Relies on depth-first order putting the field straight after its label; a label last
            // in the list, or one followed by something other than a JTextField, throws.
            for (int i = 0; i < all.size(); i++)
                if (all.get(i) instanceof JLabel
                        && label.equals(((JLabel) all.get(i)).getText()))
                    ((JTextField) all.get(i + 1)).setText(text);
        });
    }

    /** Every component of the type, depth first. */
    static <T> List<T> all(Component component, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The component itself comes first, then each child's subtree in order.
        if (type.isInstance(component))
            found.add(type.cast(component));
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                found.addAll(all(child, type));
        return found;
    }

    /** Choose the destination and press Build. */
    static void build(File destination) throws Exception {
        // Pressing Destination opens a chooser answered by the queued folder, so the answer and
        // that press must come before Build.
        Dialogs.answer(destination);
        press(Book.getInstance(null).getDisplay(), "Destination");
        press(Book.getInstance(null).getDisplay(), "Build");
    }

    /** The text of the detail rows: label, then value, one per line. */
    static String rows(Component panel) {
        StringBuilder text = new StringBuilder();
        // Each label starts a new line, so the result begins with a newline and reads "Label:
        // value" per row.
        for (Component part : all(panel, Component.class))
            if (part instanceof JLabel)
                text.append("\n").append(((JLabel) part).getText()).append(": ");
            else if (part instanceof JTextComponent)
                text.append(((JTextComponent) part).getText());
        return text.toString();
    }
}
