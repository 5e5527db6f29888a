import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Listener that displays the conditions help file in the resources folder.
*/
class MenusClosure3 implements ActionListener {

    final Menus menus;

    MenusClosure3(Menus menus) {
        this.menus = menus;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Menus.access$200(menus, "conditions.txt");
    } 
}
