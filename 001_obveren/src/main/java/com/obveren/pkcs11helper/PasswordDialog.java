/*
 * Shows a modal dialog that asks for one secret string, with a label, a masked field and OK and
 * Cancel buttons. JDialog's constructor calls the overridden dialogInit, which builds the
 * components, listeners and layout. The PasswordDialog constructor body then picks the title, the
 * label text and a document filter from a type code. The filter caps the length and enables OK
 * once the text meets that type's rule. Callers call showDialog, which blocks until a button,
 * Enter or Escape hides the dialog, and then read getPass. On platforms other than Mac, a popup
 * below the field warns while Caps Lock is on.
 */
package com.obveren.pkcs11helper;

import java.awt.Font;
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
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * The accept or cancel outcome is kept in pressed_OK, which the button and key handlers set before
 * hiding the dialog; the dialog object is still usable afterwards, so getPass can be read.
 */
class PasswordDialog extends JDialog {

    /**
     * Closing through the window control leaves this at false, so that path counts as a cancel.
     */
    private boolean pressed_OK = false;
    /**
     * Tracks whether the Caps Lock popup is on screen, so a repeated Caps Lock press can tell
     * whether to show or hide it.
     */
    private boolean tipShowing = false;
    /**
     * Has no initializer, so the value loaded in dialogInit during the super constructor is kept
     * rather than reset.
     */
    private ResourceBundle bundle;

    boolean okPressed() {
        return pressed_OK;
    }

    /**
     * These four fields also have no initializers, so the components created in dialogInit survive
     * into the constructor body, which uses them at once.
     */
    private JButton cancelButton;
    private JButton okButton;
    private JPasswordField pass;
    private JLabel passLabel;

    /**
     * Builds a new String from the field's char array on each call; it returns whatever the field
     * holds even after Cancel, so check okPressed first.
     */
    String getPass() {
        return new String(pass.getPassword());
    }

    /**
     * type selects the rules: 0 and 1 accept 4 to 16 characters, 2 and 3 exactly 16, and 4 accepts
     * 4 to 30; types 1 to 4 also replace the title and label, and any other value leaves the field
     * unfiltered with OK disabled.
     */
    PasswordDialog(Frame parent, int type) {
        super(parent, true);
        // OK starts disabled; the only calls that enable it are in the document filters installed
        // below, once the length rule is met.
        okButton.setEnabled(false);
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        switch (type) {
            case 0:
            case 1:
            {
                // The filter is set on the field's existing document and intercepts each edit
                // before it is applied.
                PlainDocument document = (PlainDocument) pass.getDocument();
                document.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        // Reads the text before the removal, so the remaining length is
                        // text.length() - length; deleting 2 of 5 characters leaves 3, which is
                        // under 4 and disables OK.
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            if (text.length() - length < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public void replace(FilterBypass fb, int offset, int length, String text,
                                        AttributeSet attrs) throws BadLocationException {

                        // Computes the text as it would be after the edit; pasting 3 characters
                        // into 14 gives 17, which is over 16, so the whole edit is dropped rather
                        // than truncated and OK keeps its state.
                        String string = new StringBuilder(fb.getDocument().getText(0, fb.getDocument().getLength())).replace(offset, offset + length, text).toString();
                        if ((string.length()) <= 16) {
                            super.replace(fb, offset, length, text, attrs);
                        } else {
                            return;
                        }

                        // Reached only when the edit was applied; at 4 or more characters OK is
                        // enabled and made the root pane's default button, so Enter in the field
                        // triggers it.
                        if (string.length() >= 4) {
                            okButton.setEnabled(true);
                            getRootPane().setDefaultButton(okButton);
                        } else {
                            okButton.setEnabled(false);
                        }
                    }
                });

                // Type 0 keeps the title and label set in dialogInit.
                if (type == 1) {
                    setTitle(bundle.getString("PasswordDialog.tittle2"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));
                }

                break;
            }
            case 2:
            case 3:
            {
                if (type == 2) {
                    setTitle(bundle.getString("PasswordDialog.tittle3"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text3"));
                } else if (type == 3) {
                    setTitle(bundle.getString("PasswordDialog.tittle4"));
                    passLabel.setText(bundle.getString("PasswordDialog.passLabel.text4"));
                }

                // Types 2 and 3 use the same 16-character cap, but OK is enabled only at exactly
                // 16.
                PlainDocument document = (PlainDocument) pass.getDocument();
                document.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            // The text here is at most 16 characters, so text.length() - 1 is at
                            // most 15, and any removal from a non-empty field disables OK.
                            if (text.length() - 1 < 16) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public void replace(FilterBypass fb, int offset, int length, String text,
                                        AttributeSet attrs) throws BadLocationException {

                        // Same check on the text after the edit as above: a result longer than 16
                        // is dropped and the field is left unchanged.
                        String string = new StringBuilder(fb.getDocument().getText(0, fb.getDocument().getLength())).replace(offset, offset + length, text).toString();
                        if ((string.length()) <= 16) {
                            super.replace(fb, offset, length, text, attrs);
                        } else {
                            return;
                        }

                        // Only a length of exactly 16 enables OK; a shorter result leaves the
                        // button as it was.
                        if (string.length() == 16) {
                            okButton.setEnabled(true);
                            getRootPane().setDefaultButton(okButton);
                        }
                    }
                });
                break;
            }
            case 4:
            {
                // Type 4 reuses the type 1 title and label, replaces the icon set in dialogInit
                // with candado.png, and allows up to 30 characters.
                setTitle(bundle.getString("PasswordDialog.tittle2"));
                passLabel.setText(bundle.getString("PasswordDialog.passLabel.text2"));

                Image icon = new ImageIcon(getClass().getResource("/Resources/candado.png")).getImage();
                setIconImage(icon);

                PlainDocument document = (PlainDocument) pass.getDocument();
                document.setDocumentFilter(new DocumentFilter() {
                    @Override
                    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                        String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                        if (text.length() > 0) {
                            super.remove(fb, offset, length);
                            // Same rule as types 0 and 1: OK is disabled when fewer than 4
                            // characters remain.
                            if (text.length() - length < 4) {
                                okButton.setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public void replace(FilterBypass fb, int offset, int length, String text,
                                        AttributeSet attrs) throws BadLocationException {

                        String string = new StringBuilder(fb.getDocument().getText(0, fb.getDocument().getLength())).replace(offset, offset + length, text).toString();
                        // The cap is 30 here: with 28 characters, typing one more gives 29 and is
                        // applied, while pasting three gives 31 and is dropped.
                        if ((string.length()) <= 30) {
                            super.replace(fb, offset, length, text, attrs);
                        } else {
                            return;
                        }

                        if (string.length() >= 4) {
                            okButton.setEnabled(true);
                            getRootPane().setDefaultButton(okButton);
                        } else {
                            okButton.setEnabled(false);

                        }
                    }
                });
                break;
            }
        }

        // Set after the strings were read, so it does not change any text already loaded from the
        // bundle.
        setLocale(Locale.getDefault());

        // Without a parent, the dialog keeps the screen-centred position from dialogInit.
        if (parent != null)
            setLocationRelativeTo(parent);

        // Packs again because the title and label text may have changed length since dialogInit
        // packed.
        pack();
    }

    /**
     * Called from JDialog's constructor, so it runs before the PasswordDialog constructor body;
     * everything that body touches must exist by the time this returns.
     */
    @Override
    protected void dialogInit() {
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        setTitle(bundle.getString("PasswordDialog.tittle"));
        passLabel = new JLabel(bundle.getString("PasswordDialog.passLabel.text"));
        pass = new JPasswordField("", 20);
        okButton = new JButton(bundle.getString("PasswordDialog.okButton.text"));
        cancelButton = new JButton(bundle.getString("PasswordDialog.cancelButton.text"));

        // The layout below calls getContentPane, which needs the root pane that the base
        // dialogInit creates, so this call must stay before it.
        super.dialogInit();

        // One manager per dialog, shared by the key and focus listeners, so they show and hide the
        // same single popup.
        MyToolTipManager ttm = new MyToolTipManager();

        // Attached to the dialog, the field and both buttons, so Escape cancels from any of them,
        // while Enter acts only when a button has focus.
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE
                        || (e.getSource() == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    pressed_OK = false;
                    setVisible(false);
                }
                if (e.getSource() == okButton && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pressed_OK = true;
                    setVisible(false);
                }
                // Each Caps Lock press reads the new lock state: if it is on, the tip is shown
                // when none is showing; if it is off, the tip is hidden.
                if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK && !Utilities.isMac) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        if (!tipShowing) {
                            ttm.showTip(pass);
                        tipShowing = true;
                        }  else {
                            // On Linux, a press that still reports the lock as on while the tip is
                            // showing hides the tip instead.
                            if (Utilities.isLinux) {
                                ttm.hideTip();
                                tipShowing = false;
                            }
                        }
                    } else {
                        ttm.hideTip();
                        tipShowing = false;
                    }
                }
            }
        };

        addKeyListener(keyListener);

        // Shared by both buttons: pressed_OK is cleared first and set only when the source is
        // okButton, and hiding the modal dialog then releases showDialog.
        ActionListener actionListener = e -> {
            Object source = e.getSource();
            pressed_OK = false;

            if (source == okButton) {
                pressed_OK = true;
            }

            setVisible(false);
        };

        // One column: the label in row 0, the field in row 1 and the button panel in row 2, each
        // with 5-pixel top and bottom insets.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.bottom = 5;

        JPanel pane = new JPanel(gridbag);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(passLabel, c);
        pane.add(passLabel);

        c.gridy = 1;
        gridbag.setConstraints(pass, c);
        pass.addKeyListener(keyListener);

        // Covers the case where Caps Lock is already on when the field gains focus; losing focus
        // always hides the tip.
        if (!Utilities.isMac) {
            pass.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                        ttm.showTip(pass);
                        tipShowing = true;
                    }
                }

                public void focusLost(FocusEvent e) {
                    ttm.hideTip();
                    tipShowing = false;

                }
            });
        }

        pane.add(pass);

        c.gridy = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;

        JPanel panel = new JPanel();
        okButton.addActionListener(actionListener);
        okButton.addKeyListener(keyListener);
        panel.add(okButton);
        cancelButton.addActionListener(actionListener);
        cancelButton.addKeyListener(keyListener);
        panel.add(cancelButton);
        gridbag.setConstraints(panel, c);
        pane.add(panel);
        getContentPane().add(pane);

        // Default window icon; type 4 replaces it in the constructor.
        Image icon = new ImageIcon(getClass().getResource("/Resources/chip.png")).getImage();
        setIconImage(icon);

        // Fixed size and a screen-centred position are the defaults; the constructor re-centres on
        // a parent and packs again.
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Blocks until the dialog is hidden, because it is modal, then reports whether OK closed it;
     * read getPass after a true result.
     */
    boolean showDialog() {
        setVisible(true);
        return okPressed();
    }

    /**
     * Keeps the current popup, if any, in popup; null means no tip is shown.
     */
    private final class MyToolTipManager {

        Popup popup;

        void showTip(final JComponent component) {

            // Hides any earlier popup first, so repeated calls replace the tip instead of stacking
            // them.
            hideTip();

            final JToolTip tip = component.createToolTip();
            tip.setTipText(bundle.getString("PasswordDialog.mayus"));
            final PopupFactory factory = PopupFactory.getSharedInstance();
            // Screen position of the component's top-left corner, so the tip appears just below it
            // at y plus the component's height; getLocationOnScreen requires the component to be
            // showing.
            final Point p = component.getLocationOnScreen();
            popup = factory.getPopup(component, tip, p.x, p.y + component.getHeight());
            popup.show();

        }

        void hideTip() {
            // Does nothing when no popup is shown, so it can be called repeatedly.
            if (popup != null) {
                popup.hide();
                popup = null;
            }
        }
    }

    /**
     * Creates new components and assigns them to the fields, reads texts from a different bundle
     * and keys than dialogInit, lays them out with fixed GroupLayout gaps, then packs.
     */
    private void initComponents() {
        pass = new JPasswordField();
        okButton = new JButton();
        cancelButton = new JButton();
        passLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        pass.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        ResourceBundle bundle = ResourceBundle.getBundle("com/nubosolutions/pkcs11helper/Bundle");
        pass.setText(bundle.getString("PasswordDialog2.pass.text")); // NOI18N

        okButton.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        okButton.setText(bundle.getString("PasswordDialog2.okButton.text")); // NOI18N

        cancelButton.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        cancelButton.setText(bundle.getString("PasswordDialog2.cancelButton.text")); // NOI18N

        passLabel.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        passLabel.setText(bundle.getString("PasswordDialog2.passLabel.text")); // NOI18N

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
                                                        .addComponent(pass, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap(123, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(68, Short.MAX_VALUE)
                                .addComponent(passLabel)
                                .addGap(58, 58, 58)
                                .addComponent(pass, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addGap(51, 51, 51)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(okButton)
                                        .addComponent(cancelButton))
                                .addGap(64, 64, 64))
        );

        pack();
    }

} // Fin PasswordDialog
