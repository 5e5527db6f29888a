import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's modal dialogs for the tests, so that none is left open.
 * Queued answers are taken in turn: a File for a file chooser, the text of an
 * option button, the text for an input dialog, or a Consumer that fills in the dialog's
 * own component before OK. Without a queued answer a message is acknowledged, a question
 * gets its default button, an input or a file chooser is cancelled.
 */
class Dialogs {

    /**
     * Every option pane's message, in the order shown. It is synchronized because the answering
     * thread adds to it while tests read it.
     */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<Object>();

    static {
        // Every 40 ms the check runs on the event thread through invokeAndWait. A modal dialog
        // keeps dispatching events, so the check still runs while it is open.
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(40);
                    SwingUtilities.invokeAndWait(Dialogs::answerShowing);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "dialog answerer");
        // As a daemon it never keeps the JVM alive, including ExitTest's own program.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Queue the answers to the next dialogs, in order. */
    static void answer(Object... next) {
        for (Object answer : next)
            answers.add(answer);
    }

    /** Run on the event thread, as the window's own events do. */
    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /** @return whether a message containing the text was shown */
    static boolean shown(String text) {
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (messages) {
            for (String message : messages)
                if (message.contains(text))
                    return true;
        }
        return false;
    }

    private static void answerShowing() {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing()) {
                List<JFileChooser> choosers = Fixture.all(window, JFileChooser.class);
                List<JOptionPane> panes = Fixture.all(window, JOptionPane.class);
                // One queued answer is taken per dialog. An empty queue gives null, and with it
                // the default reply.
                if (!choosers.isEmpty())
                    choose(choosers.get(0), answers.poll());
                else if (!panes.isEmpty())
                    reply(panes.get(0), answers.poll());
            }
    }

    private static void choose(JFileChooser chooser, Object answer) {
        if (answer instanceof File) {
            chooser.setSelectedFile((File) answer);
            chooser.approveSelection();
        } else
            chooser.cancelSelection();
    }

    @SuppressWarnings("unchecked")
    private static void reply(JOptionPane pane, Object answer) {
        // The message is recorded before the reply, whatever the answer.
        messages.add(String.valueOf(pane.getMessage()));
        if (answer instanceof Consumer) {
            ((Consumer<Component>) answer).accept((Component) pane.getMessage());
            pane.setValue(JOptionPane.OK_OPTION);
        } else if (pane.getWantsInput()) {
            if (answer instanceof String) {
                pane.setInputValue(answer);
                pane.setValue(JOptionPane.OK_OPTION);
            } else
                pane.setValue(JOptionPane.CANCEL_OPTION);
        } else if (pane.getOptions() != null) {
            // An answer matching no option leaves the pane's initial option.
            Object chosen = pane.getInitialValue();
            for (Object option : pane.getOptions())
                if (option.equals(answer))
                    chosen = option;
            pane.setValue(chosen);
        } else
            pane.setValue(JOptionPane.OK_OPTION);
    }
}
