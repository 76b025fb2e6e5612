package com.obveren;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import com.obveren.pkcs11helper.ResultsFrame;

/**
 * Ayudas de las pruebas para usar las ventanas como un usuario.
 */
public class Ui {

    /**
     * Espera a que se muestre una ventana que cumpla la condición.
     */
    public static Window window(Predicate<Window> condition, long millis) throws Exception {
        // Polls every 100 ms until the deadline, then fails the test with an AssertionError.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && condition.test(w)) {
                    // A short pause lets the window finish laying out before callers search it.
                    Thread.sleep(300);
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se ha mostrado la ventana esperada");
    }

    /**
     * Espera a que se muestre una ventana de la clase dada.
     */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        // Waits up to 20 s.
        return type.cast(window(type::isInstance, 20000));
    }

    /**
     * Busca un componente de la clase dada que cumpla la condición.
     */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> condition) {
        // Searches depth first and returns the first match, or null. The condition is only tested
        // on components of the given type.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && condition.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Pulsa con el ratón el botón del texto dado.
     */
    public static void click(Container c, String text) throws Exception {
        AbstractButton b = null;
        // Retries for about 10 s until the button exists and is enabled: 100 tries, 100 ms apart,
        // the first without delay.
        for (int i = 0; b == null && i < 100; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            b = find(c, AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        }
        if (b == null) {
            throw new AssertionError("No hay botón " + text);
        }
        final AbstractButton button = b;
        // invokeLater returns at once. If the click opens a modal dialog, a waiting dispatch would
        // not return until that dialog closed.
        EventQueue.invokeLater(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // Press, release and click at (5, 5) with the left button, the sequence a real
                // click produces.
                button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /**
     * Escribe la contraseña en el diálogo que la pide y lo acepta.
     */
    public static void password(String pass) throws Exception {
        Window d = window(w -> find(w, JPasswordField.class, f -> f.isShowing()) != null, 20000);
        // The condition sets the text and returns false, so every password field in the dialog
        // gets the same text.
        EventQueue.invokeAndWait(() -> find(d, JPasswordField.class, f -> {
            f.setText(pass);
            return false;
        }));
        click(d, "Aceptar");
        // Waits for the dialog to close so the next call cannot find it again.
        while (d.isShowing()) {
            Thread.sleep(100);
        }
    }

    /**
     * Cancela el diálogo que pide una contraseña.
     */
    public static void cancel() throws Exception {
        click(window(w -> find(w, JPasswordField.class, f -> f.isShowing()) != null, 20000), "Cancelar");
    }

    /**
     * Espera al final de la operación y devuelve el texto de la ventana de resultados, que cierra.
     */
    public static String result() throws Exception {
        // Waits up to 60 s for an enabled Finalizar button, which marks the end of the operation.
        ResultsFrame r = (ResultsFrame) window(w -> w instanceof ResultsFrame
                && find((ResultsFrame) w, AbstractButton.class, b -> "Finalizar".equals(b.getText()) && b.isEnabled()) != null, 60000);
        String text = find(r, JTextArea.class, a -> true).getText().trim();
        // Closes the results window so later lookups do not find it.
        EventQueue.invokeAndWait(r::dispose);
        return text;
    }

    /**
     * Contesta al mensaje que se muestra con el valor dado y devuelve su texto.
     */
    public static String answer(int value) throws Exception {
        Window d = window(w -> find(w, JOptionPane.class, p -> true) != null, 60000);
        JOptionPane p = find(d, JOptionPane.class, x -> true);
        // Setting the value closes the dialog with that answer.
        EventQueue.invokeAndWait(() -> p.setValue(value));
        // The message may be any object, hence String.valueOf.
        return String.valueOf(p.getMessage());
    }
}
