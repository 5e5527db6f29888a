package common.message;

import javax.swing.JOptionPane;

/**
 * Modal messages to the user over the window of a Context.
 * Errors are counted so that callers can tell whether an operation succeeded.
 */
public class Notifier {

    private Context context;
    private int errorCount = 0;

    public Notifier(Context context) {
        this.context = context;
    }

    /**
     * Show a message of the given type.
     */
    private void show(String message, String titleSuffix, int type) {
        JOptionPane.showMessageDialog(
            context.userWindow(), message, context.userName() + titleSuffix, type);
    }

    /**
     * Information for the user.
     */
    public void notify(String message) {
        show(message, "", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Information for the user, with a heading.
     */
    public void notify(String heading, String detail) {
        notify(heading + "\n" + detail);
    }

    public void warning(String message) {
        show(message, " - warning", JOptionPane.WARNING_MESSAGE);
    }

    public void error(String message) {
        errorCount++;
        show(message, " - error", JOptionPane.ERROR_MESSAGE);
    }

    public void error(String message, Exception exception) {
        error(message + "\n" + exception.getMessage());
    }

    /**
     * A failure of the program itself.
     */
    public void system(String message) {
        errorCount++;
        show(message, " - system error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * An error after which the program cannot go on: the user is closed.
     */
    public void fatal(String message) {
        errorCount++;
        show(message, " - fatal error", JOptionPane.ERROR_MESSAGE);
        context.closeUser(1);
    }

    /**
     * Ask a question to be answered Yes or No.
     * @param titleSuffix added to the user name in the title
     * @param message what the question is about
     * @param question the question itself
     * @param yesByDefault whether Yes is the default button
     * @return true when the answer is Yes
     */
    public boolean confirm(String titleSuffix, String message, String question, boolean yesByDefault) {
        Object[] options = {"Yes", "No"};
        int answer = JOptionPane.showOptionDialog(
            context.userWindow(),
            message + "\n" + question + "?",
            context.userName() + titleSuffix,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[yesByDefault ? 0 : 1]
        );
        return answer == 0;
    }

    /**
     * Ask for a line of text.
     * @return the text, or null on Cancel
     */
    public String input(String prompt, String initial) {
        return (String) JOptionPane.showInputDialog(
            context.userWindow(), prompt, context.userName(),
            JOptionPane.QUESTION_MESSAGE, null, null, initial);
    }

    /**
     * @return the number of errors, system errors and fatal errors reported so far
     */
    public int getErrorCount() {
        return errorCount;
    }
}
