package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.security.KeyStore;

/**
 * Diálogo de Contraseña PKCS11.
 */
public class PasswordDialogRunnable implements Runnable {

    private Frame frame;
    private int type = 0;
    private boolean confirm = false;
    private KeyStore.PasswordProtection passwordProtection;

    /**
     * Constructor PasswordRunnable.
     */
    PasswordDialogRunnable() {
        this(null, 0, false);
    }

    /**
     * Constructor PasswordRunnable.
     *
     * @param frame     Frame
     * @param type      Tipo de diálogo
     * @param confirm   Confirmar clave
     */
    PasswordDialogRunnable(Frame frame, int type, boolean confirm) {
        this.type = type;
        this.confirm = confirm;
        this.frame = frame;
    }

    @Override
    public void run() {
        // confirm selects PasswordConfirmDialog instead. Either way, a cancelled dialog leaves the
        // result null.
        if (!confirm) {
            PasswordDialog p = new PasswordDialog(frame, type);
            if (p.showDialog()) {
                passwordProtection = new KeyStore.PasswordProtection(p.getPass().toCharArray());
            } else {
                passwordProtection = null;
            }
        } else {
            PasswordConfirmDialog p = new PasswordConfirmDialog(frame, type);
            if (p.showDialog()) {
                passwordProtection = new KeyStore.PasswordProtection(p.getPass().toCharArray());
            } else {
                passwordProtection = null;
            }
        }
    }

    /**
     * Obtiene la contraseña introducida en el diálogo, o null si se canceló.
     *
     * @return KeyStore.PasswordProtection
     */
    KeyStore.PasswordProtection getPasswordProtection() {
        // Meaningful only after run has finished. Null before run and after a cancel.
        return passwordProtection;
    }

} // Fin PasswordDialogRunnable
