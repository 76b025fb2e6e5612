/*
 * Tests the key cleanup flow started by KeysUpdate.main. Setup puts two certificate-and-key sets
 * on the token and then destroys the certificate whose subject starts with CN=Huerfana, which
 * leaves "1/2/2": one certificate, two private keys and two public keys. With the correct PIN,
 * only the keys without a certificate must be deleted; with a wrong PIN or a cancel, the counts
 * must stay the same.
 */
package com.obveren;

import static org.junit.Assert.assertEquals;

import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.Card;
import com.obveren.pkcs11helper.Token;

public class MainKeysUpdateTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void certificadoYClaveHuerfana() throws Exception {
        Card.insert();
        Token.clear();
        Token.put(Token.p12("Con Cert", "secreto", 365), "secreto", "Con Cert");
        Token.put(Token.p12("Huerfana", "secreto", 365), "secreto", "Huerfana");
        Token.with((h, s) -> {
            X509Certificate[] certs = h.getCertificates(s);
            for (int i = 0; i < certs.length; i++) {
                if (certs[i].getSubjectX500Principal().getName().startsWith("CN=Huerfana")) {
                    // Uses position i in h.hObjects as the handle for certs[i], so both must come
                    // in the same order after getCertificates.
                    h.p11.C_DestroyObject(s, h.hObjects.get(i));
                }
            }
            return null;
        });
    }

    private static void siguiente() throws Exception {
        KeysUpdate.main(new String[0]);
        Ui.click(Ui.window(MainKeysUpdate.class), "Siguiente >");
    }

    @Test
    public void borraSoloLasClavesSinCertificado() throws Exception {
        siguiente();
        Ui.password(Token.PIN);
        // The expected text joins the public-key and private-key deletion messages, each followed
        // by " -> 3", with a blank line between them.
        assertEquals(bundle.getString("ResultsFrame.deletedPublic") + " -> 3\n\n" + bundle.getString("ResultsFrame.deletedPrivate") + " -> 3",
                Ui.result());

        assertEquals("1/1/1", Token.objects());
        // After cleanup the remaining private key must be the one labelled Con Cert, which shows
        // that the kept keys are the ones whose certificate still exists.
        assertEquals("Con Cert", Token.with((h, s) -> h.getPrivateKeyObject(s).get(0).label));
        assertEquals((short) 0x9000, Card.keyFile(1));
        assertEquals((short) 0x9000, Card.keyFile(2));
        assertEquals((short) 0x6A82, Card.keyFile(3));
        assertEquals((short) 0x6A82, Card.keyFile(5));
    }

    @Test
    public void pinIncorrectoNoBorraNada() throws Exception {
        siguiente();
        Ui.password("9999");
        assertEquals(bundle.getString("ResultsFrame.noPIN"), Ui.result());
        assertEquals("1/2/2", Token.objects());
        assertEquals((short) 0x9000, Card.keyFile(3));
    }

    @Test
    public void canceladoNoBorraNada() throws Exception {
        siguiente();
        Ui.cancel();
        assertEquals(bundle.getString("ResultsFrame.cancel"), Ui.result());
        assertEquals("1/2/2", Token.objects());
        assertEquals((short) 0x9000, Card.keyFile(5));
    }
}
