/*
 * Opens the password dialogs on a background thread, then edits their fields through the document
 * the way a user selecting and overtyping text would. After each edit it checks whether the
 * Aceptar button or the confirmation field is enabled. A cancelled or closed dialog must yield a
 * null result.
 */
package com.obveren.pkcs11helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;

import org.junit.Test;

import com.obveren.Ui;

/**
 * Los diálogos que piden el PIN y la contraseña, editados como lo hace el usuario: borrando o escribiendo sobre
 * varios caracteres seleccionados.
 */
public class PasswordDialogTest {

    /**
     * Abre el diálogo como lo hacen los programas; el resultado es la contraseña aceptada, o null.
     */
    private static CompletableFuture<KeyStore.PasswordProtection> abre(int type, boolean confirm) {
        // The dialog runs on a pool thread so this thread can find and edit it; the future
        // completes with getPasswordProtection once run returns.
        return CompletableFuture.supplyAsync(() -> {
            PasswordDialogRunnable runnable = new PasswordDialogRunnable(null, type, confirm);
            runnable.run();
            return runnable.getPasswordProtection();
        });
    }

    private interface Edit {
        void run(AbstractDocument doc) throws Exception;
    }

    private static void edita(JPasswordField field, Edit edit) throws Exception {
        EventQueue.invokeAndWait(() -> {
            try {
                // A JPasswordField's default document is a PlainDocument, which is an
                // AbstractDocument, so replace and remove are available on it.
                edit.run((AbstractDocument) field.getDocument());
            } catch (Exception ex) {
                // The Runnable given to invokeAndWait cannot throw checked exceptions, so they are
                // wrapped in an unchecked one.
                throw new IllegalStateException(ex);
            }
        });
    }

    private static Window dialogo() throws Exception {
        return Ui.window(w -> Ui.find(w, JPasswordField.class, f -> f.isShowing()) != null, 20000);
    }

    private static boolean aceptar(Window d) {
        return Ui.find(d, JButton.class, b -> "Aceptar".equals(b.getText())).isEnabled();
    }

    /**
     * Escribe, borra y escribe sobre varios caracteres: enabled es lo que se activa con una longitud válida.
     */
    private static void longitudes(JPasswordField pass, BooleanSupplier enabled) throws Exception {
        // Trace: "123456" is 6 chars (enabled). Removing 4 leaves "56" (disabled). "1234"
        // overtyped by "9" leaves 1 char (disabled). Replacing that with 16 chars and overtyping
        // the last gives "1234567890123456", so the field accepts 16 characters.
        edita(pass, doc -> doc.replace(0, 0, "123456", null));
        assertTrue(enabled.getAsBoolean());
        edita(pass, doc -> doc.remove(0, 4));
        assertFalse(enabled.getAsBoolean());
        edita(pass, doc -> doc.replace(0, 2, "1234", null));
        edita(pass, doc -> doc.replace(0, 4, "9", null));
        assertFalse(enabled.getAsBoolean());
        edita(pass, doc -> doc.replace(0, 1, "123456789012345X", null));
        edita(pass, doc -> doc.replace(15, 1, "6", null));
        assertEquals("1234567890123456", new String(pass.getPassword()));
    }

    @Test
    public void borrarOEscribirSobreVariosCaracteresCuentaLaLongitudQueQueda() throws Exception {
        // Types 0 and 4 are opened without confirmation, and Cancel must end each with a null
        // result.
        for (int type : new int[]{0, 4}) {
            CompletableFuture<KeyStore.PasswordProtection> result = abre(type, false);
            Window d = dialogo();
            JPasswordField pass = Ui.find(d, JPasswordField.class, f -> true);
            longitudes(pass, () -> aceptar(d));
            Ui.click(d, "Cancelar");
            assertNull(result.get());
        }
    }

    @Test
    public void laConfirmacionSeRevisaTrasCadaCambio() throws Exception {
        CompletableFuture<KeyStore.PasswordProtection> result = abre(1, true);
        Window d = dialogo();
        JPasswordField pass = Ui.find(d, JPasswordField.class, f -> true);
        JPasswordField confirm = Ui.find(d, JPasswordField.class, f -> f != pass);
        // Here the length rules decide whether the confirmation field is enabled, instead of the
        // Aceptar button.
        longitudes(pass, confirm::isEnabled);

        // iguales, y después se cambia la primera: Aceptar no confirma
        edita(pass, doc -> doc.replace(0, 16, "1234", null));
        edita(confirm, doc -> doc.replace(0, 0, "1234", null));
        // Appending "5" makes the first field "12345" against "1234" in the confirmation, so
        // Aceptar must not close the dialog.
        edita(pass, doc -> doc.replace(4, 0, "5", null));
        Ui.click(d, "Aceptar");
        // Ui.click only queues the click, so the pause lets it run before checking that the dialog
        // is still shown.
        Thread.sleep(500);
        assertTrue(d.isShowing());

        // y cerrar la ventana tras ese Aceptar la cancela
        EventQueue.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        assertNull(result.get());
    }
}
