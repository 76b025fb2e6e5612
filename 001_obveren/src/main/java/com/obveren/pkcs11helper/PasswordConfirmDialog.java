/*
 * Shows a modal Swing dialog that asks for a password twice and reports whether the user confirmed
 * two matching entries. The JDialog constructor calls dialogInit, which builds the label, both
 * password fields and the OK/Cancel buttons, and wires their key, action and focus listeners. The
 * constructor then installs document filters picked by the type argument. These filters enforce
 * the length rules, enable the confirm field and then the OK button, and keep the shared
 * samePassword flag current. The listeners read that flag to decide whether OK may close the
 * dialog, and two popup managers show a Caps Lock warning and a mismatch warning.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Class that creates the password confirmation dialog
 *
 */

class PasswordConfirmDialog extends JDialog {

    /**
     * Value returned by showDialog; it becomes true only when OK is activated while samePassword
     * holds, and Escape or Cancel set it back to false.
     */
    private boolean pressed_OK = false; //Flag to hold if the OK button was pressed or not
    /**
     * Tracks whether the Caps Lock popup is up, so a later Caps Lock key press knows whether to
     * show it or hide it.
     */
    private boolean tipShowing = false; //Flag to know we should call the tip of the CAPSLOCK
    /**
     * Rewritten by the document filters after each accepted edit; the key and action listeners
     * only read it.
     */
    private boolean samePassword = false; //Flag to know if passwords match
    /**
     * Two separate managers keep the Caps Lock popup and the mismatch popup independent, so hiding
     * one never closes the other.
     */
    private final MyToolTipManager ttm = new MyToolTipManager(); // Our Tip created
    private final MyToolTipManager ttmSame = new MyToolTipManager(); // Our other Tip

    /**
     * Assigned first in dialogInit while the superclass constructor is still running; it has no
     * initializer, so that assignment survives until the constructor reloads it.
     */
    private ResourceBundle bundle;

    /**
     * Method that will return if the ok button was pressed
     *
     * @return pressed_OK flag
     */
    boolean okPressed() {
        return pressed_OK;
    }

    /**
     * Method to get the Password
     *
     * @return password
     */
    String getPass() {
        // getPassword yields a char array, which is copied into a new String on every call.
        return new String(pass.getPassword());
    }

    /**
     * Method to get the Password confirmation
     *
     * @return Password confirmation
     */
    String getPassConfirm() {
        return new String(passConfirm.getPassword());
    }

    /**
     * Method to confirm passwords are the same
     *
     * @return true if both passwords match
     */
    private boolean samePass() {
        // Compares the full contents of both fields; two empty fields count as equal.
        return getPass().equals(getPassConfirm());
    }

    /**
     * Constructor of PasswordConfirmDialog, the dialog will be modal, and its
     * title, label and length rules depend on the type of dialog that will be shown.
     *
     * @param parent owner frame
     * @param type kind of password dialog
     */
    PasswordConfirmDialog(Frame parent, int type) {

        // Makes the dialog modal. The JDialog constructor calls dialogInit from here, so every
        // component exists before the next line runs, while this class's field initializers run
        // only after this call returns.
        super(parent, true);
        // Only the confirm-field filters below ever enable OK; for a type outside 0 to 3 no filter
        // is installed, so OK stays disabled.
        okButton.setEnabled(false);
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        //Edit password, 4-16 chars
        if (type == 0 || type == 1) {

            // The cast relies on the password fields using a PlainDocument as their default model.
            PlainDocument doc1 = (PlainDocument) pass.getDocument();
            PlainDocument doc2 = (PlainDocument) passConfirm.getDocument();

            // Filter on the first field for types 0 and 1: it caps the length at 16 and unlocks
            // the confirm field from 4 characters on.
            DocumentFilter docFilter1 = new DocumentFilter() {
                @Override
                public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
                        throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    // Text is read before the removal, so a removal on an empty document is
                    // ignored entirely.
                    if (text.length() > 0) {
                        super.remove(fb, offset, length);
                        samePassword = samePass();
                        // Example: with 5 characters, deleting 2 leaves 3, which is below 4, so
                        // the confirm field is disabled; a removal never re-enables it, only
                        // replace does.
                        if ((text.length() - length) < 4) {
                            passConfirm.setEnabled(false);
                        }
                    }
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String replaceText,
                        AttributeSet attributeSet) throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    // Builds the text as it would look after the edit, so the limit is checked
                    // before anything changes. Example: 15 characters plus a pasted 3 gives 18, so
                    // the whole paste is dropped.
                    text = new StringBuilder(text).replace(offset, offset + length, replaceText).toString();

                    if (text.length() <= 16) {
                        super.replace(fb, offset, length, replaceText, attributeSet);
                        // Runs after super.replace has applied the edit, so the comparison sees
                        // the new contents.
                        samePassword = samePass();

                        if (text.length() >= 4) {
                            passConfirm.setEnabled(true);
                        } else {
                            passConfirm.setEnabled(false);
                        }
                    }
                }

            };

            // Filter on the confirm field: it controls the OK button and the mismatch popup under
            // it.
            DocumentFilter docFilter2 = new DocumentFilter() {
                @Override
                public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
                        throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    if (text.length() > 0) {
                        super.remove(fb, offset, length);
                        if ((text.length() - length) < 4) {
                            // After a removal the OK button can only be turned off here; it is
                            // turned back on by replace.
                            okButton.setEnabled(false);
                        }

                        samePassword = samePass();
                        if (!samePassword) {
                            ttmSame.showTip(okButton, 1);
                        } else {
                            ttmSame.hideTip();
                        }
                    }
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String replaceText,
                        AttributeSet attributeSet) throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    text = new StringBuilder(text).replace(offset, offset + length, replaceText).toString();

                    if (text.length() <= 16) {
                        super.replace(fb, offset, length, replaceText, attributeSet);

                        if (text.length() >= 4) {
                            okButton.setEnabled(true);
                            // Makes OK the default button, so Enter in a field fires its action
                            // listener.
                            getRootPane().setDefaultButton(okButton);
                            samePassword = samePass();
                            if (!samePassword) {
                                ttmSame.showTip(okButton, 1);
                            } else {
                                ttmSame.hideTip();
                            }
                        } else {
                            okButton.setEnabled(false);
                            // A confirmation shorter than 4 characters is treated as a mismatch,
                            // whatever the first field holds.
                            samePassword = false;
                        }
                    }
                }

            };

            doc1.setDocumentFilter(docFilter1);
            doc2.setDocumentFilter(docFilter2);

            if (type == 1) {
                this.setTitle(bundle.getString("PasswordDialog.tittle2"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
            }
            //Backup password, 16 chars
        } else if (type == 2 || type == 3) {
            if (type == 2) {
                this.setTitle(bundle.getString("PasswordDialog.tittle3"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text3"));
            } else if (type == 3) {
                this.setTitle(bundle.getString("PasswordDialog.tittle4"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text4"));
            }

            PlainDocument doc1 = (PlainDocument) pass.getDocument();
            PlainDocument doc2 = (PlainDocument) passConfirm.getDocument();

            DocumentFilter docFilter1 = new DocumentFilter() {
                @Override
                public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
                        throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    if (text.length() > 0) {
                        super.remove(fb, offset, length);
                        samePassword = samePass();
                        if ((text.length() - 1) < 16) {
                            passConfirm.setEnabled(false);
                        }
                    }
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String replaceText,
                        AttributeSet attributeSet) throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    text = new StringBuilder(text).replace(offset, offset + length, replaceText).toString();

                    if (text.length() <= 16) {
                        super.replace(fb, offset, length, replaceText, attributeSet);
                        samePassword = samePass();

                        // Only an exact length of 16 unlocks the confirm field. Example: 15 leaves
                        // it disabled, and 17 never gets here because the edit is dropped.
                        if (text.length() == 16) {
                            passConfirm.setEnabled(true);
                        } else {
                            passConfirm.setEnabled(false);
                        }
                    }
                }

            };

            DocumentFilter docFilter2 = new DocumentFilter() {
                @Override
                public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
                        throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    if (text.length() > 0) {
                        super.remove(fb, offset, length);
                        if ((text.length() - 1) < 16) {
                            okButton.setEnabled(false);
                        }

                        samePassword = samePass();
                        if (!samePassword) {
                            ttmSame.showTip(okButton, 1);
                        } else {
                            ttmSame.hideTip();
                        }
                    }
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String replaceText,
                        AttributeSet attributeSet) throws BadLocationException {
                    Document doc = fb.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    text = new StringBuilder(text).replace(offset, offset + length, replaceText).toString();

                    if (text.length() <= 16) {
                        super.replace(fb, offset, length, replaceText, attributeSet);

                        // As with the first field, OK is enabled and made default only at exactly
                        // 16 characters, and the match is then re-checked.
                        if (text.length() == 16) {
                            okButton.setEnabled(true);
                            getRootPane().setDefaultButton(okButton);
                            samePassword = samePass();
                            if (!samePassword) {
                                ttmSame.showTip(okButton, 1);
                            } else {
                                ttmSame.hideTip();
                            }
                        } else {
                            okButton.setEnabled(false);
                            samePassword = false;
                        }
                    }
                }

            };

            doc1.setDocumentFilter(docFilter1);
            doc2.setDocumentFilter(docFilter2);
        }

        // Sets the default locale after the filters are in place.
        setLocale(Locale.getDefault());

        // With no parent, the dialog keeps the screen-centred position that dialogInit gave it.
        if (parent != null) {
            setLocationRelativeTo(parent);
        }
        // Packs again because the title and label text chosen by the type may change the preferred
        // size.
        pack();
    }

    /**
     * Initialize the dialog with all its components
     */
    @Override
    protected void dialogInit() {

        // Runs inside the JDialog constructor, before the constructor body above, so the bundle is
        // loaded here for the initial texts.
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        setTitle(bundle.getString("PasswordDialog.tittle"));

        passLabel = new JLabel(bundle.getString("PasswordDialog.passLabel.text"));
        pass = new JPasswordField("", 20);
        passConfirm = new JPasswordField("", 20);
        // Stays disabled until the first field's filter sees enough characters.
        passConfirm.setEnabled(false); //Not input until pass is ok
        okButton = new JButton(bundle.getString("PasswordDialog.okButton.text"));
        cancelButton = new JButton(bundle.getString("PasswordDialog.cancelButton.text"));
        // The base setup creates the root pane, so it must run before getContentPane is used
        // below.
        super.dialogInit();

        // Key listener
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape works from any component carrying this listener; Enter counts as cancel
                // only when the Cancel button has focus.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE || (e.getSource() == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    pressed_OK = false;
                    setVisible(false);
                }
                // Enter on the focused OK button records the match result and closes only when the
                // passwords match.
                if (e.getSource() == okButton && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = samePassword;
                    if (samePassword) {
                        setVisible(false);
                    }
                }
                // Check CAPS LOCK
                if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK && !Utilities.isMac) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        // The popup goes under whichever password field has focus, but the flag is
                        // set even when neither field has focus.
                        if (!tipShowing) {
                            if (pass.isFocusOwner()) {
                                ttm.showTip(pass, 0);
                            } else if (passConfirm.isFocusOwner()) {
                                ttm.showTip(passConfirm, 0);
                            }
                            tipShowing = true;
                        } else if (Utilities.isLinux) {
                            ttm.hideTip();
                            tipShowing = false;
                        }
                    } else { // CAPSlock not enabled
                        ttm.hideTip();
                        tipShowing = false;
                    }
                }
            }
        };
        // Added to the dialog as well as to each field and button, so key presses are caught
        // wherever focus is.
        this.addKeyListener(keyListener);

        // Action Listener
        ActionListener actionListener = e -> {
            Object source = e.getSource();
            // Recomputed for every action, so Cancel, or OK with a mismatch, gives false; on a
            // mismatch the dialog stays open.
            pressed_OK = source == okButton && samePassword;
            if (pressed_OK) {
                if (samePassword) {
                    setVisible(false);
                }
            } else if (source == cancelButton) {
                setVisible(false);
            }
        };

        // Layout manager
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // Gives each row 5 pixels of space above and below.
        c.insets.top = 5;
        c.insets.bottom = 5;

        // Create panel for dialog
        JPanel pane = new JPanel(gridbag);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));
        c.anchor = GridBagConstraints.CENTER;

        // Add the label
        gridbag.setConstraints(passLabel, c);
        pane.add(passLabel);
        // One constraints object is reused; setConstraints stores a copy, so changing gridy
        // afterwards only affects the next component.
        c.gridy = 1; // Set row

        // Add the first password field
        gridbag.setConstraints(pass, c);
        pass.addKeyListener(keyListener);
        if (!Utilities.isMac) {
        	// When the field gains focus with Caps Lock on, the warning appears at once without
        	// waiting for a key press.
        	pass.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                    ttm.showTip(pass, 0);
                    tipShowing = true;
                }
            }
            @Override
            public void focusLost(FocusEvent e) {
                // Hides the warning on focus loss so it does not stay under a field the user has
                // left.
                ttm.hideTip();
                tipShowing = false;
            }
        	});	
        }
        pane.add(pass);
        c.gridy = 2; // Set row

        // Add the second/confirm password field
        gridbag.setConstraints(passConfirm, c);
        passConfirm.addKeyListener(keyListener);
        if (!Utilities.isMac) {
        	passConfirm.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                    ttm.showTip(passConfirm, 0);
                    tipShowing = true;
                }
            }
            @Override
            public void focusLost(FocusEvent e) {
                ttm.hideTip();
                tipShowing = false;
            }
        	});
        }
        pane.add(passConfirm);
        c.gridy = 3;
        // The button panel fills the rest of the fourth row.
        c.gridwidth = GridBagConstraints.REMAINDER;

        // Add the buttons
        c.anchor = GridBagConstraints.CENTER;
        JPanel panel = new JPanel();
        okButton.addActionListener(actionListener);
        okButton.addKeyListener(keyListener);
        
        // Shows the mismatch warning whenever OK gains focus while the entries differ, and hides
        // it when focus leaves.
        okButton.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            	if(!samePassword) {
                    ttmSame.showTip(okButton, 1);
            	}
            }
            @Override
            public void focusLost(FocusEvent e) {
                ttmSame.hideTip();
            }
        	});
        panel.add(okButton);       
        cancelButton.addActionListener(actionListener);
        cancelButton.addKeyListener(keyListener);
        panel.add(cancelButton);
        gridbag.setConstraints(panel, c);
        pane.add(panel);

        // Add panel to contentPane
        getContentPane().add(pane);
        
        // Loads the window icon from the classpath resource folder.
        Image icon = new ImageIcon(getClass().getResource("/Resources/chip.png")).getImage();
		setIconImage(icon);
        
        pack();
        // The size is fixed after packing; the position defaults to screen centre until the
        // constructor re-centres it on a parent.
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Method to show the dialog
     *
     * @return pressed_OK flag
     */
    boolean showDialog() {
        // The dialog is modal, so this blocks until a listener hides it, then reports the OK flag.
        setVisible(true);
        return okPressed();
    }

    /**
     * Holds at most one popup per instance; each new tip replaces the previous one.
     */
    private final class MyToolTipManager {

        Popup popup;

        /**
         * Type 0 shows the Caps Lock text and any other type shows the mismatch text. The popup is
         * placed just below the component's left edge, so the component must be showing on screen.
         */
        void showTip(JComponent c, int type) {
            hideTip();
            JToolTip tip = c.createToolTip();
            if (type == 0) { // CAPSlock
                tip.setTipText(bundle.getString("PasswordDialog.mayus"));
            } else { // No match
            	tip.setTipText(bundle.getString("PasswordDialog.noMatch"));
            }

            PopupFactory factory = PopupFactory.getSharedInstance();
            Point p = c.getLocationOnScreen();
            popup = factory.getPopup(c, tip, p.x, p.y + c.getHeight());
            popup.show();
        }

        void hideTip() {
            // The popup is cleared after hiding, so repeated calls do nothing.
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        }
    }

    // Variables declaration - do not modify                     
    private JButton cancelButton;
    /**
     * None of these fields has an initializer because dialogInit assigns them during the
     * superclass constructor; an initializer would run afterwards and replace them.
     */
    private JButton okButton;
    private JPasswordField pass;
    private JPasswordField passConfirm;
    private JLabel passLabel;
    // End of variables declaration                   

    private void initComponents() {

        // Creates fresh components from a separate bundle with fixed fonts and texts. It replaces
        // the component fields and the content pane layout, so calling it after dialogInit would
        // drop the listeners and filters attached there.
        pass = new JPasswordField();
        okButton = new JButton();
        cancelButton = new JButton();
        passLabel = new JLabel();
        passConfirm = new JPasswordField();

        // Closing the window would dispose of the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        pass.setFont(new java.awt.Font("SansSerif", 0, 11)); // NOI18N
        ResourceBundle bundle = ResourceBundle.getBundle("com/nubosolutions/pkcs11helper/Bundle"); // NOI18N
        pass.setText(bundle.getString("PasswordDialog2.pass.text")); // NOI18N

        okButton.setFont(new java.awt.Font("SansSerif", 1, 11)); // NOI18N
        okButton.setText(bundle.getString("PasswordDialog2.okButton.text")); // NOI18N

        cancelButton.setFont(new java.awt.Font("SansSerif", 1, 11)); // NOI18N
        cancelButton.setText(bundle.getString("PasswordDialog2.cancelButton.text")); // NOI18N

        passLabel.setFont(new java.awt.Font("SansSerif", 0, 11)); // NOI18N
        passLabel.setText(bundle.getString("PasswordDialog2.passLabel.text")); // NOI18N

        passConfirm.setFont(new java.awt.Font("SansSerif", 0, 11)); // NOI18N
        passConfirm.setText("jPasswordField1");

        // Lays the components out with fixed pixel gaps rather than the GridBag rows used by
        // dialogInit.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(75, 75, 75)
                        .addComponent(okButton)
                        .addGap(64, 64, 64)
                        .addComponent(cancelButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(140, 140, 140)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(passLabel)
                            .addComponent(pass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(passConfirm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(81, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(67, Short.MAX_VALUE)
                .addComponent(passLabel)
                .addGap(58, 58, 58)
                .addComponent(pass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(13, 13, 13)
                .addComponent(passConfirm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addGap(64, 64, 64))
        );

        pack();
    }

}
