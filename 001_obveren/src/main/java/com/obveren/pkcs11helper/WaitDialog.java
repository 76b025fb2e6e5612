package com.obveren.pkcs11helper;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Diálogo modal de espera mientras se realiza la operación.
 */
public class WaitDialog extends JDialog {

    /**
     * Constructor WaitDialog.
     *
     * @param owner     Frame padre
     * @param modal     Modal
     */
    public WaitDialog(Frame owner, boolean modal) {
        super(owner, modal);
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JLabel label = new JLabel("Por favor, espere...");
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        add(label);
        pack();
        setLocationRelativeTo(owner);
    }

} // Fin WaitDialog
