/*
 * Runs the certificate importer's windows end to end and checks both the result message and what
 * ends up in the token, read through the Token helpers. Each test starts from an emptied token,
 * builds a fresh PKCS#12 file with keytool, and passes the file, its password and the PIN in
 * through eligeFichero and importa. Expected messages come from the Bundle resource, so the
 * assertions follow whichever locale ResourceBundle resolves.
 */
package com.obveren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.CertificateObject;
import com.obveren.pkcs11helper.PrivateKeyObject;
import com.obveren.pkcs11helper.Token;

public class SelectFileTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void vaciaElToken() throws Exception {
        // Runs before each test, so object counts such as "1/1/1" count only what that test adds.
        Token.clear();
    }

    /**
     * Elige el fichero y escribe su contraseña, como el usuario.
     */
    static void eligeFichero(File p12, String password) throws Exception {
        // Each window is looked up only after the click that comes before it, in this order: main
        // frame, file selection, then the file chooser.
        ImportadorDeCertificados.main(new String[0]);
        MainFrame main = Ui.window(MainFrame.class);
        Ui.click(main, "Siguiente >");
        SelectFile select = Ui.window(SelectFile.class);
        Ui.click(select, "Examinar...");
        // The predicate skips the selection frame and takes the first other window that contains a
        // JFileChooser.
        JFileChooser chooser = Ui.find(Ui.window(w -> w != select && Ui.find(w, JFileChooser.class, c -> true) != null, 20000),
                JFileChooser.class, c -> true);
        // invokeAndWait runs the selection and approval on the event dispatch thread and blocks
        // until they finish, so the file is already chosen before the next click.
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(p12);
            chooser.approveSelection();
        });
        Ui.click(select, "Siguiente >");
        // Only the file password is given here; callers that expect a PIN prompt answer it
        // afterwards, as importa does.
        Ui.password(password);
    }

    static String importa(File p12, String password, String pin) throws Exception {
        eligeFichero(p12, password);
        // A null PIN means no PIN is answered; the second import in
        // elMismoFicheroNoSeImportaDosVeces uses this and expects ResultsFrame.imported.
        if (pin != null) {
            Ui.password(pin);
        }
        return Ui.result();
    }

    @Test
    public void importaElCertificadoConSusClaves() throws Exception {
        File p12 = Token.p12("Ana Uno", "secreto", 365);
        assertEquals(bundle.getString("ResultsFrame.completlyUpdate"), importa(p12, "secreto", Token.PIN));

        ArrayList<CertificateObject> certs = Token.with((h, s) -> h.getCertificateObject(s));
        assertEquals(1, certs.size());
        assertEquals("Ana Uno", certs.get(0).label);
        // Token.objects reports certificates/private keys/public keys, so one import should give
        // one of each.
        assertEquals("1/1/1", Token.objects());
    }

    @Test
    public void laClaveGuardaSuPrimerByte() throws Exception {
        // A 1028-bit modulus gives a 129-byte toByteArray whose first byte holds the top four bits
        // (0x08 to 0x0F), not a zero sign byte, so the comparison catches a stored modulus that
        // drops or alters that byte.
        File p12 = Token.p12("Ana Seis", "secreto", 365, 1028);
        importa(p12, "secreto", Token.PIN);
        KeyStore ks = KeyStore.getInstance(p12, "secreto".toCharArray());
        byte[] modulus = ((RSAPublicKey) ks.getCertificate("Ana Seis").getPublicKey()).getModulus().toByteArray();
        ArrayList<PrivateKeyObject> keys = Token.with((h, s) -> h.getPrivateKeyObject(s));
        assertArrayEquals(modulus, keys.get(0).modulus);
    }

    @Test
    public void elMismoFicheroNoSeImportaDosVeces() throws Exception {
        File p12 = Token.p12("Ana Dos", "secreto", 365);
        importa(p12, "secreto", Token.PIN);
        // The second import of the same file answers no PIN and must report ResultsFrame.imported;
        // the count check then confirms that no second certificate was written.
        assertEquals(bundle.getString("ResultsFrame.imported"), importa(p12, "secreto", null));
        assertEquals(1, (int) Token.with((h, s) -> h.getCertificateObject(s).size()));
    }

    @Test
    public void contrasenaDelFicheroIncorrecta() throws Exception {
        // With a wrong file password, the SelectFile.errorKey message is read through
        // Ui.answer(OK_OPTION), and the token must stay empty.
        eligeFichero(Token.p12("Ana Tres", "secreto", 365), "otra cosa");
        assertEquals(bundle.getString("SelectFile.errorKey"), Ui.answer(JOptionPane.OK_OPTION));
        assertTrue(Token.with((h, s) -> h.getCertificateObject(s)).isEmpty());
    }

    @Test
    public void laClaveTieneOtraContrasena() throws Exception {
        File p12 = Token.p12("Ana Cinco", "secreto", 365);
        KeyStore ks = KeyStore.getInstance(p12, "secreto".toCharArray());
        // Stores the key entry again under a key password that differs from the store password, so
        // the store password alone does not unlock the key; the import must then report errorKey
        // and write nothing.
        ks.setKeyEntry("Ana Cinco", ks.getKey("Ana Cinco", "secreto".toCharArray()), "otra".toCharArray(),
                ks.getCertificateChain("Ana Cinco"));
        try (FileOutputStream out = new FileOutputStream(p12)) {
            ks.store(out, "secreto".toCharArray());
        }
        eligeFichero(p12, "secreto");
        assertEquals(bundle.getString("SelectFile.errorKey"), Ui.result());
        assertEquals("0/0/0", Token.objects());
    }

    @Test
    public void pinIncorrecto() throws Exception {
        // 9999 differs from Token.PIN (1234), so the result must be ResultsFrame.noPIN and no
        // certificate may reach the token.
        assertEquals(bundle.getString("ResultsFrame.noPIN"), importa(Token.p12("Ana Cuatro", "secreto", 365), "secreto", "9999"));
        assertTrue(Token.with((h, s) -> h.getCertificateObject(s)).isEmpty());
    }
}
