package com.obveren.pkcs11helper;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Diálogo de selección de lector.
 */
public class ComboBoxDialogRunnable implements Runnable {

    private Frame frame;
    private String[] items;
    private int indexCombo = -1;

    /**
     * Constructor ComboBoxDialogRunnable.
     *
     * @param frame     Frame
     * @param items     Elementos del combo
     */
    ComboBoxDialogRunnable(Frame frame, String[] items) {
        this.frame = frame;
        this.items = items;
    }

    @Override
    public void run() {
        Object selected = JOptionPane.showInputDialog(frame, null, null,
                JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
        indexCombo = -1;
        for (int i = 0; selected != null && i < items.length; i++) {
            if (items[i] == selected) {
                indexCombo = i;
            }
        }
    }

    /**
     * Obtiene el índice elegido en el combo, o -1 si se canceló.
     *
     * @return int
     */
    int getIndexCombo() {
        return indexCombo;
    }

} // Fin ComboBoxDialogRunnable
