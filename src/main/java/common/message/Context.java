package common.message;

import javax.swing.JFrame;

/**
 * The program that a Notifier reports to: its name, its window and how it is closed.
 */
public interface Context {

    /**
     * @return the name shown in the title of each message
     */
    String userName();

    /**
     * @return the window over which messages are shown
     */
    JFrame userWindow();

    /**
     * Close the program after a fatal error.
     * @param status exit status
     */
    void closeUser(int status);
}
