/*
 * Starts the application by building and showing MainResetCard on the event thread.
 */
package com.obveren;

import java.awt.EventQueue;

public class ResetCard {
	public static void main(String[] args) {
		EventQueue.invokeLater(() -> new MainResetCard().setVisible(true));
	}
}
