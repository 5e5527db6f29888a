/*
 * Builds a form on a GridBagLayout panel, one row at a time. A cursor of row and column tells
 * where the next label and component go. Labelled rows put a label in one cell and the component
 * in the cells after it; unlabelled rows place a component alone. Unless some row took vertical
 * weight, close adds a filler that keeps the rows at the top. Static helpers give shared colours,
 * borders and heading labels, and ItemList adds a single-selection list whose buttons are enabled
 * to match the selection.
 */
package shared;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Panel of labelled rows, laid out in a grid, from which each tab is built.
 */
public class Information {

    /**
     * Colours of every panel.
     */
    public enum Colour {

        /**
         * The colours can be changed through set, but a component only takes the value current
         * when it is built, so panels made earlier keep their old colour.
         */
        BACKGROUND(new Color(238, 238, 238)),
        LABEL_BACKGROUND(new Color(0, 0, 100)),
        SELECTABLE(new Color(150, 150, 200)),
        FOREGROUND(Color.LIGHT_GRAY),
        LABEL_FOREGROUND(Color.WHITE);

        private Color colour;

        Colour(Color colour) {
            this.colour = colour;
        }

        public void set(Color colour) {
            this.colour = colour;
        }

        public Color get() {
            return colour;
        }
    }

    /**
     * Padding of two pixels above and below and four at each side, used around labels.
     */
    public static final Border BORDER = BorderFactory.createEmptyBorder(2, 4, 2, 4);

    private static final Insets INSETS = new Insets(2, 2, 2, 2);

    private JPanel panel = new JPanel(new GridBagLayout());
    private JComponent component;
    /**
     * Grid cell where the next add goes; addRow moves column along, and nextRow moves to the next
     * row and resets column to 0.
     */
    private int row = 0;
    private int column = 0;
    /**
     * True once a row has vertical weight, which makes the filler in close unnecessary.
     */
    private boolean stretched = false;

    private Information(boolean scrolls) {
        panel.setBackground(Colour.BACKGROUND.get());
        // Rows are always added to panel; component is what callers place, either the panel itself
        // or a scroll pane around it.
        component = scrolls ? new JScrollPane(panel) : panel;
    }

    /**
     * @param scrolls whether the component scrolls
     * @return a new, empty panel
     */
    public static Information getInstance(boolean scrolls) {
        return new Information(scrolls);
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Remove every row.
     */
    public void clear() {
        // The cursor and the stretched flag are reset as well, so the next row starts again at the
        // top left.
        panel.removeAll();
        row = 0;
        column = 0;
        stretched = false;
        validate();
    }

    public void validate() {
        component.revalidate();
        component.repaint();
    }

    public void setPreferredSize(Dimension size) {
        component.setPreferredSize(size);
    }

    /**
     * End the form: unless a row grows, what was added stays at the top.
     */
    public void close() {
        // A row that grows already takes the spare height, and a filler would then share it.
        if (!stretched)
            addFiller();
    }

    /**
     * Take the height left, so that what was added stays at the top.
     */
    public void addFiller() {
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        // The filler takes all columns and both weights, so it absorbs the height left below the
        // last row.
        add(filler, 0, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.BOTH);
        nextRow();
    }

    // Labelled rows

    public void addLabelledText(String label, JTextComponent text, boolean editable) {
        addLabelledText(label, text, editable, false);
    }

    /**
     * @param selectable whether the text is shown in the SELECTABLE colour
     */
    public void addLabelledText(String label, JTextComponent text, boolean editable, boolean selectable) {
        text.setEditable(editable);
        if (selectable)
            text.setBackground(Colour.SELECTABLE.get());
        // Column count 0 means the text takes the rest of the row and the next add starts a new
        // row.
        addRow(label, textComponent(text), 0, 0.0);
    }

    /**
     * @param columns spanned by the text, the row going on after it
     */
    public void addLabelledText(String label, JTextComponent text, boolean editable, int columns) {
        // Unlike the other variants, editable is the only property set here, and no SELECTABLE
        // colour is applied.
        text.setEditable(editable);
        addRow(label, textComponent(text), columns, 0.0);
    }

    /**
     * @param weight vertical weight of the row
     */
    public void addLabelledText(String label, JTextComponent text, boolean editable, double weight) {
        text.setEditable(editable);
        addRow(label, textComponent(text), 0, weight);
    }

    public void addLabelledComponent(String label, JComponent component) {
        addRow(label, component, 0, 0.0);
    }

    /**
     * @param columns spanned by the component, the row going on after it
     */
    public void addLabelledComponent(String label, JComponent component, int columns) {
        addRow(label, component, columns, 0.0);
    }

    public void addStringItem(String label, String value) {
        addStringItem(label, value, false);
    }

    /**
     * @param changeable whether the value can change, shown in the SELECTABLE colour
     */
    public void addStringItem(String label, String value, boolean changeable) {
        // A null value shows as an empty field.
        JTextField text = new JTextField(value == null ? "" : value);
        text.setEditable(false);
        if (changeable)
            text.setBackground(Colour.SELECTABLE.get());
        addRow(label, text, 0, 0.0);
    }

    public void addItem(String label, JComponent component) {
        addRow(label, component, 0, 0.0);
    }

    public void addItem(String label, JComponent component, Border border, Color background) {
        component.setBorder(border);
        component.setBackground(background);
        addRow(label, component, 0, 0.0);
    }

    // Unlabelled rows

    /**
     * Add a component across the full width, taking the height left.
     */
    public void addComponent(JComponent component) {
        add(component, 0, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.BOTH);
        stretched = true;
        nextRow();
    }

    /**
     * Add a component on a row of its own.
     * @param x column where it starts
     * @param columns spanned
     * @param weight horizontal weight
     */
    public void addComponent(JComponent component, int x, int columns, double weight) {
        add(component, x, columns, weight, 0.0, GridBagConstraints.HORIZONTAL);
        nextRow();
    }

    private JComponent textComponent(JTextComponent text) {
        // Text areas wrap at word boundaries and go in a scroll pane; other text components are
        // placed as they are.
        if (text instanceof JTextArea) {
            ((JTextArea) text).setLineWrap(true);
            ((JTextArea) text).setWrapStyleWord(true);
            return new JScrollPane(text);
        }
        return text;
    }

    /**
     * @param columns spanned by the component, 0 for the rest of the row
     */
    private void addRow(String label, JComponent component, int columns, double weight) {
        // With columns 2 at column 0, the label goes in cell 0, the component in cells 1 and 2,
        // and column becomes 3 for the next label on the same row; with columns 0 the component
        // takes the rest of the row and the cursor moves to the next row.
        JLabel name = new JLabel(label);
        name.setBorder(BORDER);
        // The label gets the row's vertical weight too, so a growing row grows as one.
        add(name, column, 1, 0.0, weight, GridBagConstraints.NONE);
        add(component, column + 1, columns > 0 ? columns : GridBagConstraints.REMAINDER,
            1.0, weight, weight > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL);
        if (weight > 0)
            stretched = true;
        if (columns > 0)
            column += columns + 1;
        else
            nextRow();
    }

    private void add(JComponent component, int x, int columns, double weightx, double weighty, int fill) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = row;
        constraints.gridwidth = columns;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.fill = fill;
        // North-west anchoring keeps components that do not fill their cell at its top left.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = INSETS;
        panel.add(component, constraints);
    }

    private void nextRow() {
        row++;
        column = 0;
    }

    // Labels and borders

    /**
     * @param text of the label, may be null
     * @return an opaque heading label
     */
    public static JLabel getLabel(String text) {
        JLabel label = new JLabel(text);
        label.setOpaque(true);
        label.setForeground(Colour.LABEL_FOREGROUND.get());
        label.setBackground(Colour.LABEL_BACKGROUND.get());
        label.setBorder(BORDER);
        return label;
    }

    public static Border getLineBorder() {
        return BorderFactory.createLineBorder(Colour.FOREGROUND.get());
    }

    public static Border getColouredBorder() {
        return BorderFactory.createLineBorder(Colour.LABEL_BACKGROUND.get(), 2);
    }

    // Lists

    /**
     * List of strings.
     */
    public static class List extends JList<String> {

        /**
         * Only one item can be selected at a time.
         */
        public List(DefaultListModel<String> model) {
            super(model);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    /**
     * What a press of a list's button does.
     */
    public interface ListButtonListener {
        void execute(ItemList list, ListButton button);
    }

    /**
     * Button that adds to, removes from or moves an item in an ItemList.
     */
    public static class ListButton extends JButton {

        public enum Type {

            /**
             * The order here sets the order of the buttons from left to right, since ItemList
             * creates them by iterating values().
             */
            ADD("+"), REMOVE("-"), UP("Up"), DOWN("Down");

            private String text;

            Type(String text) {
                this.text = text;
            }
        }

        private Type type;

        ListButton(Type type) {
            super(type.text);
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Titled list with a button of each type below it.
     */
    public static class ItemList {

        private DefaultListModel<Object> model = new DefaultListModel<Object>();
        private JList<Object> list = new JList<Object>(model);
        private JPanel panel = new JPanel(new BorderLayout());
        private EnumMap<ListButton.Type, ListButton> buttons =
            new EnumMap<ListButton.Type, ListButton>(ListButton.Type.class);
        private ListButtonListener listener = null;

        public ItemList(String title) {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // For a list of 3 items with index 2 selected, Remove and Up are enabled and
                    // Down is not, because 2 is not below 3 - 1; with no selection (index -1) all
                    // three are disabled.
                    int index = list.getSelectedIndex();
                    setButtonEnabled(ListButton.Type.REMOVE, index >= 0);
                    setButtonEnabled(ListButton.Type.UP, index > 0);
                    setButtonEnabled(ListButton.Type.DOWN, index >= 0 && index < model.getSize() - 1);
                }
            });
            panel.add(getLabel(title), BorderLayout.NORTH);
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
            JPanel row = new JPanel(new GridLayout(1, ListButton.Type.values().length));
            ActionListener pressed = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Until setButtonListener is called, presses do nothing.
                    if (listener != null)
                        listener.execute(ItemList.this, (ListButton) e.getSource());
                }
            };
            for (ListButton.Type type : ListButton.Type.values()) {
                ListButton button = new ListButton(type);
                button.addActionListener(pressed);
                // At the start nothing is selected, so only Add is enabled; the selection listener
                // enables the others later.
                button.setEnabled(type == ListButton.Type.ADD);
                buttons.put(type, button);
                row.add(button);
            }
            panel.add(row, BorderLayout.SOUTH);
        }

        public JComponent getComponent() {
            return panel;
        }

        public void setButtonListener(ListButtonListener listener) {
            this.listener = listener;
        }

        public void setButtonEnabled(ListButton.Type type, boolean enabled) {
            // Every type is put in the map by the constructor, so get always finds a button.
            buttons.get(type).setEnabled(enabled);
        }

        /**
         * @param listener told of selections in the list, the JList being the event's source
         */
        public void addListSelectionListener(ListSelectionListener listener) {
            list.addListSelectionListener(listener);
        }

        public void addItem(Object item) {
            model.addElement(item);
        }

        /**
         * Does the same as insertItemAt.
         */
        public void addItem(int index, Object item) {
            model.add(index, item);
        }

        public void insertItemAt(int index, Object item) {
            model.add(index, item);
        }

        public Object removeItem(int index) {
            // DefaultListModel throws an exception for an index outside the list.
            return model.remove(index);
        }

        public void removeAllItems() {
            model.clear();
        }

        public Object getItemAt(int index) {
            return model.get(index);
        }

        public int getIndexOf(Object item) {
            return model.indexOf(item);
        }

        public int getListSize() {
            return model.getSize();
        }

        public boolean isEmpty() {
            return model.isEmpty();
        }

        public Object[] toArray() {
            return model.toArray();
        }

        public int getSelectedIndex() {
            return list.getSelectedIndex();
        }

        public Object getSelectedItem() {
            return list.getSelectedValue();
        }

        public void setSelectedIndex(int index) {
            list.setSelectedIndex(index);
            // Scrolls the list so that the newly selected item can be seen.
            list.ensureIndexIsVisible(index);
        }

        public void clearSelection() {
            list.clearSelection();
        }

        /**
         * Select the selected item again, so that the listeners show its new state.
         */
        public void reselect() {
            // Setting the same index again would not fire an event, so the selection is cleared
            // first; the two changes make the listeners run again, which also updates the button
            // states. With no selection only the repaint happens.
            int index = list.getSelectedIndex();
            if (index >= 0) {
                list.clearSelection();
                list.setSelectedIndex(index);
            }
            list.repaint();
        }

        public void validate() {
            list.revalidate();
            list.repaint();
        }
    }
}
