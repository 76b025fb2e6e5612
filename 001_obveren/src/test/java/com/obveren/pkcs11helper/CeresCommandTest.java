/*
 * Exercises CeresCommand against a freshly inserted card in each test: PIN retry counting and
 * blocking, and parsing of the PrKDF, CDF and ODF into InfoObject lists or raw bytes. Each test
 * gets its own connection from @Before, which @After closes.
 */
package com.obveren.pkcs11helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.CeresCommand.InfoObject;

public class CeresCommandTest {

    private PCSCHelper pcsc;
    private CeresCommand ceres;

    @Before
    public void tarjetaNueva() throws Exception {
        Card.insert();
        pcsc = Card.connect();
        ceres = new CeresCommand(pcsc);
    }

    @After
    public void desconecta() {
        pcsc.disconnect();
    }

    private short verify(String pin) {
        return ceres.verifyPIN(new java.security.KeyStore.PasswordProtection(pin.toCharArray()), (byte) 0);
    }

    @Test
    public void cadaFalloRestaUnIntentoYElAciertoLosRepone() {
        // Status 0x63Cx carries the tries left in its low nibble (ISO 7816-4): 3 at start, 2 after
        // a wrong PIN, and back to 3 after the right one.
        assertEquals((short) 0x63C3, ceres.verifyInCryptoDF((byte) 0));
        assertEquals((short) 0x63C2, verify("9999"));
        assertEquals((short) 0x63C2, ceres.verifyInCryptoDF((byte) 0));
        assertEquals((short) 0x9000, verify(Token.PIN));
        assertEquals((short) 0x63C3, ceres.verifyInCryptoDF((byte) 0));
    }

    @Test
    public void trasElUltimoFalloElPINQuedaBloqueado() {
        verify("9999");
        verify("9999");
        // The third wrong PIN leaves 0x63C0, and from then on even the right PIN gets 0x6983.
        assertEquals((short) 0x63C0, verify("9999"));
        assertEquals((short) 0x6983, verify(Token.PIN));
    }

    @Test
    public void leeLaPrKDF() throws Exception {
        ArrayList<InfoObject> keys = ceres.getPrKDFInfo();
        assertEquals(2, keys.size());
        assertEquals("KprivFirmaDigital", new String(keys.get(0).getItem(100)));
        assertArrayEquals(new byte[]{1}, keys.get(0).getItem(119));
        assertArrayEquals(new byte[]{2}, keys.get(1).getItem(119));
        assertEquals(20, keys.get(1).getItem(102).length);
    }

    @Test
    public void leeLaCDF() throws Exception {
        ArrayList<InfoObject> certs = ceres.getCDFInfo();
        assertEquals(2, certs.size());
        assertEquals("CertAutenticacion", new String(certs.get(1).getItem(100)));
        assertArrayEquals(new byte[]{0x3F, 0x00, 0x60, 0x61, 0x70, 0x01}, certs.get(1).getItem(Constants.TAG_P15_PATH_VALUE));
        assertArrayEquals(new byte[]{0x03, 0x00}, certs.get(1).getItem(Constants.TAG_P15_PATH_LEN));
        // Item 102 of the first certificate has the same value as item 102 of the first private
        // key.
        assertArrayEquals(certs.get(0).getItem(102), ceres.getPrKDFInfo().get(0).getItem(102));
    }

    @Test
    public void leeLaODFConUnaEntradaDeLongitudLarga() throws Exception {
        pcsc.disconnect();
        // The long-form BER length 81 90 makes the first entry 3 + 144 = 147 bytes. Each of the
        // three following entries is a two-byte header plus 10 bytes, so 12 bytes, giving 183 in
        // total.
        Card.insert("EF 3F00/5015/5031 256 A08190" + "00".repeat(144)
                + "A10A300804063F0050156002A40A300804063F0050156004A80A300804063F0050156000");
        pcsc = Card.connect();
        assertEquals(147 + 3 * 12, new CeresCommand(pcsc).LoadDF((short) 0x5031).length);
    }
}
