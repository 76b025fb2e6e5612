package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetCardTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        ResetCard.main(new String[0]);
        MainResetCard w = Ui.window(MainResetCard.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
