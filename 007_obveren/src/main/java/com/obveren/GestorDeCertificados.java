/*
 * Launches the program by creating a MainGestor and making it visible.
 */
package com.obveren;

import java.awt.EventQueue;

public class GestorDeCertificados {
    public static void main(String[] args) {
        // Runs the creation on the AWT event dispatch thread, not the main thread.
        EventQueue.invokeLater(
                () -> new MainGestor().setVisible(true));
    }
}
