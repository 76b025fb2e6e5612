/*
 * Tests the certificate update flow run by CertificatesUpdate.main on an emptied token. actualiza
 * answers Token.PIN and returns the result text. The cases cover two certificates with the same CN
 * but different validity, one file put twice under two labels, and an empty token.
 */
package com.obveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.Token;

public class MainCertsUpdateTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void vaciaElToken() throws Exception {
        Token.clear();
    }

    private String actualiza() throws Exception {
        CertificatesUpdate.main(new String[0]);
        Ui.click(Ui.window(MainCertsUpdate.class), "Siguiente >");
        Ui.password(Token.PIN);
        return Ui.result();
    }

    @Test
    public void conservaElDuplicadoQueCaducaMasTardeYBorraSusClaves() throws Exception {
        Token.put(Token.p12("Dup", "secreto", 730), "secreto", "Dup");
        Token.put(Token.p12("Dup", "secreto", 365), "secreto", "Dup");
        Token.put(Token.p12("Otro", "secreto", 365), "secreto", "Otro");

        String[] text = actualiza().split("\n");
        assertEquals(bundle.getString("ResultsFrame.deletedCerts") + " -> 1", text[0]);
        assertEquals(bundle.getString("ResultsFrame.validCerts") + " -> 2", text[2]);
        // text[1] is not checked; the valid certificates follow the validCerts line, and Dup may
        // come in either order.
        assertTrue(text[3].endsWith(": Dup") || text[4].endsWith(": Dup"));
        X509Certificate[] certs = Token.with((h, s) -> h.getCertificates(s));
        assertEquals(2, certs.length);
        for (X509Certificate c : certs) {
            long days = (c.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L;
            // Integer division rounds the remaining time down, so validities of 730 and 365 days,
            // read just after creation, give 729 and 364; the Dup that is kept must be the one
            // that expires later.
            assertEquals(c.getSubjectX500Principal().getName().startsWith("CN=Dup") ? 729 : 364, days);
        }
        assertEquals("2/2/2", Token.objects());
    }

    @Test
    public void mismoIdConOtraEtiquetaEsDuplicado() throws Exception {
        java.io.File p12 = Token.p12("Mismo", "secreto", 365);
        Token.put(p12, "secreto", "Uno");
        // The same file gives the same id (the SHA-1 of the modulus in Token.put) under two
        // labels, and the update is expected to leave a single certificate.
        Token.put(p12, "secreto", "Dos");
        assertEquals(2, Token.with((h, s) -> h.getCertificateObject(s)).size());
        actualiza();
        assertEquals(1, Token.with((h, s) -> h.getCertificateObject(s)).size());
    }

    @Test
    public void sinCertificados() throws Exception {
        assertEquals(bundle.getString("ResultsFrame.noCerts"), actualiza());
    }
}
