/*
 * Starts the program by creating a MainReport window and showing it on the AWT event thread.
 */
package com.obveren;

import java.awt.EventQueue;

public class SC_Report {

    /**
     * Launch the SC_Report application.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            MainReport window = new MainReport();
            window.setVisible(true);
        });
    }
}
