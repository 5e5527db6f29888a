import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Listener that displays the about help file in the resources folder.
*/
class MenusClosure2 implements ActionListener {

    final Menus menus;

    MenusClosure2(Menus menus) {
        this.menus = menus;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Menus.access$200(menus, "about.txt");
    }
}
