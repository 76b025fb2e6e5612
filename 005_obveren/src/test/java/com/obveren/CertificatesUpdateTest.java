package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CertificatesUpdateTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        CertificatesUpdate.main(new String[0]);
        MainCertsUpdate w = Ui.window(MainCertsUpdate.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
