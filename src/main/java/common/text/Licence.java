package common.text;

import common.message.Context;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Name, version, build and copyright year of a program, shown from its About menu.
 */
public class Licence {

    private Context context;
    private String name;
    private String year;
    private String version;
    private String build;
    private JMenu aboutMenu = null;

    public Licence(Context context, String name, String year, String version, String build) {
        this.context = context;
        this.name = name;
        this.year = year;
        this.version = version;
        this.build = build;
    }

    /**
     * @return the About menu, holding the item that shows the version
     */
    public JMenu getAboutMenu() {
        // The menu is built once and cached, so every caller gets the same JMenu and the item is
        // never added twice.
        if (aboutMenu == null) {
            aboutMenu = new JMenu("About");
            aboutMenu.setMnemonic(KeyEvent.VK_B);
            JMenuItem item = new JMenuItem("Version", KeyEvent.VK_V);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The message is assembled at each click from the fields set in the
                    // constructor, for example "Name 1.0 (build 7)" followed by a line with the
                    // year.
                    JOptionPane.showMessageDialog(
                        context.userWindow(),
                        name + " " + version + " (build " + build + ")\n(c) " + year,
                        context.userName(),
                        JOptionPane.INFORMATION_MESSAGE);
                }
            });
            aboutMenu.add(item);
        }
        return aboutMenu;
    }
}
