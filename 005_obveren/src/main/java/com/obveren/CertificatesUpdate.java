/*
 * Starts the program by creating a MainCertsUpdate window and showing it.
 */
package com.obveren;

import java.awt.EventQueue;

public class CertificatesUpdate {

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Creating and showing the window is queued to run on the AWT event dispatch thread.
        EventQueue.invokeLater(() -> {
            MainCertsUpdate frame = new MainCertsUpdate();
            frame.setVisible(true);
        });
    }

}
