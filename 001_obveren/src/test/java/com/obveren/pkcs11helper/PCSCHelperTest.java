/*
 * Tests PCSCHelper's reader listing, connection release and PIN unlocking against the test card.
 * The unlock tests block the PIN with bloquea and run the unlock flow on another thread with
 * desbloquear. They answer its two password dialogs from the test thread through Ui.password,
 * first with the unlock code, then with the new PIN.
 */
package com.obveren.pkcs11helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.Before;
import org.junit.Test;

import com.obveren.Ui;

public class PCSCHelperTest {

    @Before
    public void tarjetaNueva() throws Exception {
        Card.insert();
    }

    private static void bloquea() throws Exception {
        for (int i = 0; i < 3; i++) {
            Card.verify("9999");
        }
        // After three wrong PINs the correct one gets 0x6983, which shows the PIN is blocked.
        assertEquals((short) 0x6983, Card.verify(Token.PIN));
    }

    /**
     * El ejemplo del README.
     */
    private static int desbloquear() {
        PCSCHelper pcsc = new PCSCHelper();
        pcsc.listReaders((byte) 0);
        pcsc.index = 0;
        pcsc.conectar();
        int result = pcsc.desbloquearPIN(null);
        pcsc.disconnect();
        return result;
    }

    @Test
    public void desbloqueaConElCodigoYUnPINNuevo() throws Exception {
        bloquea();
        // desbloquearPIN waits for dialog input, so it runs asynchronously while this thread fills
        // the dialogs.
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(PCSCHelperTest::desbloquear);
        Ui.password(Card.UNLOCK);
        Ui.password("4321");
        assertEquals(0, (int) result.get());
        assertEquals((short) 0x9000, Card.verify("4321"));
    }

    @Test
    public void codigoIncorrectoLaDejaBloqueada() throws Exception {
        bloquea();
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(PCSCHelperTest::desbloquear);
        Ui.password("FEDCBA9876543210");
        Ui.password("4321");
        // A wrong unlock code makes desbloquearPIN return 2, and the card keeps refusing even the
        // new PIN.
        assertEquals(2, (int) result.get());
        assertEquals((short) 0x6983, Card.verify("4321"));
    }

    @Test
    public void listarDeNuevoTrasInsertarOtraTarjeta() throws Exception {
        String atr = "3BEF00004014802543455245535705600102039000";
        PCSCHelper pcsc = new PCSCHelper();
        // The first listing sees only one card; after Card.add, a second call must pick up the new
        // one.
        pcsc.listReaders((byte) 0);
        Card.add("ATR " + atr);
        assertEquals(2, pcsc.listReaders((byte) 0).size());
        assertArrayEquals(HexFormat.of().parseHex(atr), pcsc.cards.get(1).getATR().getBytes());
        pcsc.disconnect();
    }

    @Test
    public void unATRCortoNoImpideListarLasDemas() throws Exception {
        Card.insert("ATR 3B021450");
        Card.add();
        // The short-ATR card is left out, but the second reader's card is still listed, giving 1.
        assertEquals(1, new PCSCHelper().listReaders((byte) 0).size());
    }

    @Test
    public void desconectarCierraLaConexionDeConectar() throws Exception {
        // Card.verify conecta como los programas, verifica el PIN y desconecta
        assertEquals((short) 0x9000, Card.verify(Token.PIN));

        // otro programa en el mismo lector: la tarjeta ya no tiene el PIN verificado
        javax.smartcardio.Card other = TerminalFactory.getDefault().terminals().list().get(0).connect("*");
        CardChannel channel = other.getBasicChannel();
        channel.transmit(new CommandAPDU(HexFormat.of().parseHex("00A404000A4943432E43727970746F")));
        // 0x6982 from the second connection shows that the verified PIN state did not survive
        // disconnect.
        assertEquals(0x6982, channel.transmit(new CommandAPDU(HexFormat.of().parseHex("90E40005"))).getSW());
        other.disconnect(true);
    }
}
