/*
 * Starts the key-update window, creating it on the Swing event thread.
 */
package com.obveren;

import java.awt.EventQueue;

public class KeysUpdate 
{
	public static void main(String args[]) 
	{
		EventQueue.invokeLater(() ->
		{
		MainKeysUpdate dialog = new MainKeysUpdate();
		dialog.setVisible(true);
		});
    }
}
