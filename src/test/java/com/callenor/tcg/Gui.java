package com.callenor.tcg;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/** Drives Swing windows as a user does: find showing windows, read their text, fill fields, click. */
public final class Gui {

    private Gui() {
    }

    /** Polls until the value is non-null and not false, for at most 30 s. */
    public static <T> T waitFor(String what, Callable<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                T result = value.call();
                if (result != null && !Boolean.FALSE.equals(result)) {
                    return result;
                }
            } catch (Exception ex) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            sleep(100);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** The showing window whose title is, or whose text contains, the given text. */
    public static Window window(String text) {
        return waitFor("window with \"" + text + "\"", () -> {
            for (Window w : Window.getWindows()) {
                String title = w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
                        : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "";
                if (w.isShowing() && (text.equals(title) || text(w).contains(text))) {
                    return w;
                }
            }
            return null;
        });
    }

    public static List<Window> showing() {
        List<Window> list = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                list.add(w);
            }
        }
        return list;
    }

    /** All components of a type in the tree, in order. */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        return all(root, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError(type.getSimpleName() + " not found in " + root.getName()));
    }

    /** The text of all labels and text fields. */
    public static String text(Container root) {
        StringBuilder text = new StringBuilder();
        all(root, JLabel.class).forEach(l -> text.append(l.getText()).append('\n'));
        all(root, JTextComponent.class).forEach(t -> text.append(t.getText()).append('\n'));
        return text.toString();
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The field a label ("Port:") is for. */
    public static <T extends Component> T field(Container root, String label, Class<T> type) {
        return type.cast(find(root, JLabel.class, l -> label.equals(l.getText())).getLabelFor());
    }

    /** Clicks on the event thread without waiting, as a modal dialog may open from it. */
    public static void click(Container root, String text) {
        AbstractButton button = button(root, text);
        EventQueue.invokeLater(button::doClick);
    }

    /** A menu item click: its listeners on the event thread with the item as source. */
    public static void click(MenuItem item) {
        fire(item, item::getActionListeners);
    }

    /** What AWT does on a click or activation: the listeners, as the event thread has them, not waited for. */
    public static void fire(Object source, Supplier<ActionListener[]> listeners) {
        EventQueue.invokeLater(() -> {
            for (ActionListener l : listeners.get()) {
                l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    public static void onEdt(Runnable action) {
        try {
            EventQueue.invokeAndWait(action);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
