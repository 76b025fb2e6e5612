package com.obveren.pkcs11helper;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;

import com.obveren.Ui;

public class PCSCHelperTest {

    @Before
    public void tarjetaBloqueada() throws Exception {
        Card.insert();
        for (int i = 0; i < 3; i++) {
            Card.verify("9999");
        }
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
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(PCSCHelperTest::desbloquear);
        Ui.password(Card.UNLOCK);
        Ui.password("4321");
        assertEquals(0, (int) result.get());
        assertEquals((short) 0x9000, Card.verify("4321"));
    }

    @Test
    public void codigoIncorrectoLaDejaBloqueada() throws Exception {
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(PCSCHelperTest::desbloquear);
        Ui.password("FEDCBA9876543210");
        Ui.password("4321");
        assertEquals(2, (int) result.get());
        assertEquals((short) 0x6983, Card.verify("4321"));
    }
}
