package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeysUpdateTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        KeysUpdate.main(new String[0]);
        MainKeysUpdate w = Ui.window(MainKeysUpdate.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
