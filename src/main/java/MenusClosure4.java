import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Listener that displays the GPL Version 3 license text in the resources folder.
*/
class MenusClosure4 implements ActionListener {

    final Menus menus;

    MenusClosure4(Menus menus) {
        this.menus = menus;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Menus.access$200(menus, "gpl-3.0.txt");
    } 
}
