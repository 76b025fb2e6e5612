package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CambiarPINTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        CambiarPIN.main(new String[0]);
        MainCambiarPIN w = Ui.window(MainCambiarPIN.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
