/*
 * Tests the PIN change flow started by CambiarPIN.main on a freshly inserted card, answering first
 * the current PIN and then the new one. Card.verify checks the outcome: after a change the old PIN
 * must give 0x63C2 and the new one 0x9000, and after a wrong current PIN, Token.PIN must still
 * give 0x9000.
 */
package com.obveren;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.obveren.pkcs11helper.Card;
import com.obveren.pkcs11helper.Token;

public class MainCambiarPINTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");

    @Before
    public void tarjetaNueva() throws Exception {
        Card.insert();
    }

    private static void siguiente() throws Exception {
        CambiarPIN.main(new String[0]);
        Ui.click(Ui.window(MainCambiarPIN.class), "Siguiente >");
    }

    @Test
    public void cambiaElPIN() throws Exception {
        siguiente();
        Ui.password(Token.PIN);
        Ui.password("56789");
        assertEquals(bundle.getString("ResultsFrame.modifiedPIN"), Ui.result());
        assertEquals((short) 0x63C2, Card.verify(Token.PIN));
        assertEquals((short) 0x9000, Card.verify("56789"));
    }

    @Test
    public void pinActualIncorrecto() throws Exception {
        siguiente();
        Ui.password("9999");
        Ui.password("56789");
        assertEquals(bundle.getString("ResultsFrame.errorPIN"), Ui.result());
        assertEquals((short) 0x9000, Card.verify(Token.PIN));
    }

    @Test
    public void cancelado() throws Exception {
        siguiente();
        Ui.cancel();
        assertEquals(bundle.getString("ResultsFrame.cancel"), Ui.result());
    }

    @Test
    public void sinTarjeta() throws Exception {
        // With the card removed, the flow must report ResultsFrame.noCard without any PIN being
        // answered.
        Card.remove();
        siguiente();
        assertEquals(bundle.getString("ResultsFrame.noCard"), Ui.result());
    }
}
