package com.obveren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SC_ReportTest {

    @Test
    public void abreLaVentanaPrincipal() throws Exception {
        SC_Report.main(new String[0]);
        MainReport w = Ui.window(MainReport.class);
        assertTrue(w.isShowing());
        w.dispose();
    }
}
