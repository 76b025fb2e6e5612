package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GestorDeCertificadosTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        GestorDeCertificados.main(new String[0]);
        MainGestor w = Ui.window(MainGestor.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
