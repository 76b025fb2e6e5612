/*
 * Runs the report application end to end through its window as a user would, then reads
 * SC_Report.pdf back as text to check what was written. Each test opens the app with abre, fills
 * password fields with escribe and presses buttons through Ui. It then waits for the results
 * window before reading the PDF. The @Before step resets the shared state each test starts from:
 * no old PDF, a freshly inserted card and a token holding one PKCS#12 entry.
 */
package com.obveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.obveren.pkcs11helper.Card;
import com.obveren.pkcs11helper.Token;

public class MainReportTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void tarjetaYToken() throws Exception {
        // Deleting the previous report first means pdf() can only read a file written by the
        // current test.
        new File("SC_Report.pdf").delete();
        Card.insert();
        Token.clear();
        Token.put(Token.p12("Ana Informe", "secreto", 365), "secreto", "Ana Informe");
    }

    /**
     * main is called with no arguments, and Ui.window then polls up to 20 seconds for the
     * MainReport window to show.
     */
    private static MainReport abre() throws Exception {
        SC_Report.main(new String[0]);
        return Ui.window(MainReport.class);
    }

    /**
     * Escribe en el primer campo de contraseña activo y vacío de la ventana.
     */
    private static void escribe(MainReport w, String text) throws Exception {
        // Taking the first enabled and still empty field lets successive calls fill the form in
        // order, e.g. PIN, then unlock code, then new PIN in the PUK test.
        JPasswordField f = Ui.find(w, JPasswordField.class, x -> x.isEnabled() && x.getPassword().length == 0);
        EventQueue.invokeAndWait(() -> f.setText(text));
    }

    private static String pdf() throws Exception {
        PdfReader reader = new PdfReader("SC_Report.pdf");
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    @Test
    public void informeDelSistemaYDeLaTarjeta() throws Exception {
        MainReport w = abre();
        escribe(w, Token.PIN);
        Ui.click(w, "Siguiente");
        assertEquals(bundle.getString("ResultsFrame.finishedOperation"), Ui.result());

        String pdf = pdf();
        for (String expected : new String[]{"Información del sistema", "Windows 10 Pro v.6.3", "ReleaseId:1709 (Fall Creators Update)",
            "Arquitectura: AMD64", "Mozilla Firefox: v.115.5.0esr", "Internet Explorer: v.11.0.19041.0", "openjdk version",
            "Virtual PCD 00 00", "4 RUNNING", "1 STOPPED", "Información sobre instalación DNIe", "No existe la clave",
            "Información sobre instalación TC-FNMT", "Tarjeta FNMT-RCM (Ceres) y TC-FNMT", "Información sobre instalación TIF",
            "Información sobre tarjeta", "CERES v_1.01", "Fase de usuario", "PIN correcto", "Intentos disponibles: 3",
            "1A 2B 3C 4D 5E 6F 70", "30 4F 30 1A 0C 11 4B 70", "Ana Informe", "Clave pública 1", "Clave privada 1"}) {
            // Runs of spaces in the extracted text are collapsed to one so the single-spaced
            // expected strings match.
            assertTrue(expected, pdf.replaceAll(" +", " ").contains(expected));
        }
    }

    @Test
    public void pinIncorrecto() throws Exception {
        MainReport w = abre();
        escribe(w, "9999");
        Ui.click(w, "Siguiente");
        assertEquals("PIN incorrecto, no se mostrará toda la información de la tarjeta.", Ui.result());
        assertTrue(pdf().contains("PIN incorrecto"));
    }

    @Test
    public void pinBloqueadoSeDesbloqueaConElPUK() throws Exception {
        // Three wrong PINs leave the PIN blocked before the application starts, which is what the
        // PUK option has to undo.
        for (int i = 0; i < 3; i++) {
            Card.verify("9999");
        }
        MainReport w = abre();
        escribe(w, Token.PIN);
        Ui.click(w, "Si está bloqueado, desbloquear PIN con el PUK.");
        // Ui.click only queues the mouse events on the event thread, so this pause lets them take
        // effect before escribe looks for the next empty field.
        Thread.sleep(500);
        escribe(w, Card.UNLOCK);
        escribe(w, "4321");
        Ui.click(w, "Siguiente");
        assertEquals(bundle.getString("ResultsFrame.finishedOperation"), Ui.result());
        assertTrue(pdf().contains("Tarjeta DESBLOQUEADA."));
        // 0x9000 for 4321 shows that the new PIN entered in the unlock step is now the card's PIN.
        assertEquals((short) 0x9000, Card.verify("4321"));
    }

    @Test
    public void sinTarjetaSoloElSistema() throws Exception {
        Card.remove();
        MainReport w = abre();
        Ui.click(w, "Siguiente");
        Ui.answer(JOptionPane.YES_OPTION);
        assertEquals(bundle.getString("ResultsFrame.finishedOperation"), Ui.result());
        String pdf = pdf();
        assertTrue(pdf.contains("Información del sistema"));
        // With the card removed, the report keeps the system section and leaves out the card
        // section.
        assertFalse(pdf.contains("Información sobre tarjeta"));
    }

    @Test
    public void otroLectorSinTarjeta() throws Exception {
        MainReport w = abre();
        JComboBox<?> readers = Ui.find(w, JComboBox.class, c -> true);
        EventQueue.invokeAndWait(() -> readers.setSelectedItem("Virtual PCD 00 01"));
        Ui.click(w, "Siguiente");
        // The second reader has no card, so the app shows a question; answering YES lets the
        // operation finish, and result() then closes the results window.
        assertTrue(Ui.answer(JOptionPane.YES_OPTION).startsWith("No hay tarjeta insertada"));
        Ui.result();
    }
}
