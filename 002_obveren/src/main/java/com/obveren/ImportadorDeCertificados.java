/*
 * Starts the program by building and showing MainFrame on the Swing event dispatch thread.
 */
package com.obveren;

import java.awt.EventQueue;

/**
 * Main class.
 * 
 */
public class ImportadorDeCertificados {
	
    public static void main(String args[]) {
        EventQueue.invokeLater(() -> new MainFrame().setVisible(true));
    }
    
}
