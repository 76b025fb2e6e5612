package com.obveren;

import java.awt.EventQueue;

/**
 * Entry point. The form is built on the event dispatch thread, because Swing components must be
 * created there.
 */
public class CambiarPIN {

    /**
     * Start CambiarPIN
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        /* Create and display the form */
        EventQueue.invokeLater(() ->
            new MainCambiarPIN().setVisible(true)
        );
    }
}
