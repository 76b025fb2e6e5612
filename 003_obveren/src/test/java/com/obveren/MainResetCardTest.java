/*
 * Tests the reset flow started by ResetCard.main. Before each test a card is inserted and the
 * token is given one certificate and its two keys, taken from a fresh PKCS#12 file. With the
 * correct PIN the token must end up empty and the card's PKCS#15 files and key files must change;
 * with a wrong PIN or a cancel the token must stay at "1/1/1".
 */
package com.obveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.Card;
import com.obveren.pkcs11helper.Token;

public class MainResetCardTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void tarjetaYTokenConContenido() throws Exception {
        Card.insert();
        Token.clear();
        Token.put(Token.p12("Ana Reset", "secreto", 365), "secreto", "Ana Reset");
    }

    private static void siguiente() throws Exception {
        ResetCard.main(new String[0]);
        Ui.click(Ui.window(MainResetCard.class), "Siguiente >");
    }

    private static byte[] fichero(int id) throws Exception {
        // Reads the PKCS#15 file with the given id through Card.with; the emptied files 0x6001,
        // 0x6002 and 0x6004 are expected to read back as null.
        return Card.with(c -> c.readPKCS15File((short) id));
    }

    @Test
    public void borraElTokenYLosFicherosDeLaTarjeta() throws Exception {
        siguiente();
        Ui.password(Token.PIN);
        assertEquals(bundle.getString("ResultsFrame.modifiedPIN"), Ui.result());

        assertEquals("0/0/0", Token.objects());
        assertNull(fichero(0x6001));
        assertNull(fichero(0x6002));
        assertNull(fichero(0x6004));
        // ISO-8859-1 maps each byte to one char, so the 46-char length equals the file's byte
        // count, and each 23-char half can be searched as text.
        String trash = new String(fichero(0x6003), "ISO-8859-1");
        assertEquals(46, trash.length());
        assertTrue(trash.substring(0, 23).contains("3F0060617000") && trash.substring(23).contains("3F0060617001"));
        for (int k : new int[]{1, 2, 3, 5}) {
            // Key files 1, 2, 3 and 5 must all return 0x6A82, whereas pinIncorrectoNoBorraNada
            // expects 0x9000 from key file 3.
            assertEquals((short) 0x6A82, Card.keyFile(k));
        }
    }

    @Test
    public void pinIncorrectoNoBorraNada() throws Exception {
        siguiente();
        Ui.password("9999");
        assertEquals(bundle.getString("ResultsFrame.noPIN"), Ui.result());
        assertEquals("1/1/1", Token.objects());
        assertEquals(2, (int) Card.with(c -> c.getPrKDFInfo().size()));
        assertEquals((short) 0x9000, Card.keyFile(3));
    }

    @Test
    public void canceladoNoBorraNada() throws Exception {
        siguiente();
        Ui.cancel();
        assertEquals(bundle.getString("ResultsFrame.cancel"), Ui.result());
        assertEquals("1/1/1", Token.objects());
        assertTrue(fichero(0x6004).length > 0);
    }
}
