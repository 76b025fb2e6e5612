package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImportadorDeCertificadosTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        ImportadorDeCertificados.main(new String[0]);
        MainFrame w = Ui.window(MainFrame.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
