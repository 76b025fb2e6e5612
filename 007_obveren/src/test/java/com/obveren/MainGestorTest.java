/*
 * Tests the certificate manager window opened by GestorDeCertificados.main on an emptied token.
 * carga and lista poll the window's JList until it reaches the expected size, and campos collects
 * the text of every text field. The tests compare the list entries, the detail fields and the
 * token contents before and after a delete.
 */
package com.obveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.Token;

public class MainGestorTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void vaciaElToken() throws Exception {
        Token.clear();
    }

    /**
     * Pulsa "Cargar" y espera a que la lista cambie.
     */
    private static List<String> carga(MainGestor g, JList<?> list, int size) throws Exception {
        Ui.click(g, "Cargar");
        return lista(list, size);
    }

    private static List<String> lista(JList<?> list, int size) throws Exception {
        List<String> items = new ArrayList<>();
        // Polls up to 300 times, 100 ms apart (about 30 s). If the size never matches, it returns
        // the last snapshot, so the caller's assertion shows the mismatch.
        for (int i = 0; i < 300 && items.size() != size; i++) {
            Thread.sleep(100);
            // Clearing first makes each snapshot a fresh read of the list model rather than an
            // accumulation.
            items.clear();
            for (int j = 0; j < list.getModel().getSize(); j++) {
                items.add(String.valueOf(list.getModel().getElementAt(j)));
            }
        }
        return items;
    }

    private static List<String> campos(MainGestor g) {
        List<String> texts = new ArrayList<>();
        // The predicate records each field's text and always returns false, so no field is
        // accepted as a match; the texts list is the actual result.
        Ui.find(g, JTextField.class, f -> !texts.add(f.getText()));
        return texts;
    }

    @Test
    public void listaMuestraYBorraUnCertificado() throws Exception {
        Token.put(Token.p12("Ana Gestor", "secreto", 365), "secreto", "Ana Gestor");
        Token.put(Token.p12("Luis Gestor", "secreto", 365), "secreto", "Luis Gestor");
        GestorDeCertificados.main(new String[0]);
        MainGestor g = Ui.window(MainGestor.class);
        JList<?> list = Ui.find(g, JList.class, l -> true);

        List<String> items = carga(g, list, 2);
        assertTrue(items.contains("Ana Gestor") && items.contains("Luis Gestor"));

        int luis = items.indexOf("Luis Gestor");
        // Indexes the token's certificates by list position, which holds only while the list and
        // getCertificates keep the same order.
        X509Certificate cert = Token.with((h, s) -> h.getCertificates(s))[luis];
        EventQueue.invokeAndWait(() -> list.setSelectedIndex(luis));
        Thread.sleep(1000);
        List<String> campos = campos(g);
        assertTrue(campos.contains("Luis Gestor"));
        // The expected field is the hex of the SHA-1 of the public modulus, which is the same id
        // value Token.put derives from the key's modulus.
        assertTrue(campos.contains(MainGestor.bytesToHex(MessageDigest.getInstance("SHA-1").digest(
                ((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus().toByteArray()))));
        assertTrue(campos.contains(new java.text.SimpleDateFormat("dd / MM / yy (HH:mm:ss)").format(cert.getNotAfter())));
        assertTrue(campos.contains(bundle.getString("MainFrameGestor.valid")));

        Ui.click(g, "Borrar");
        // The delete takes three answers in order: YES to confirm, then Token.PIN, then OK on a
        // message whose text must be MainGestor.ok.
        Ui.answer(JOptionPane.YES_OPTION);
        Ui.password(Token.PIN);
        assertEquals(bundle.getString("MainGestor.ok"), Ui.answer(JOptionPane.OK_OPTION));
        assertEquals(List.of("Ana Gestor"), lista(list, 1));

        assertEquals("Ana Gestor", Token.with((h, s) -> h.getCertificateObject(s)).get(0).label);
        assertEquals("1/1/1", Token.objects());
        g.dispose();
    }

    @Test
    public void sinCertificados() throws Exception {
        GestorDeCertificados.main(new String[0]);
        MainGestor g = Ui.window(MainGestor.class);
        // With no certificates, the list must hold exactly one entry: the MainFrameGestor.nocerts
        // message.
        assertEquals(List.of(bundle.getString("MainFrameGestor.nocerts")), carga(g, Ui.find(g, JList.class, l -> true), 1));
        g.dispose();
    }
}
