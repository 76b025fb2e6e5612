/*
 * Shows a window that loads the certificates held on a token through PKCS11Helper, lists them by
 * short display names, shows details of the selected one and deletes it after a PIN login. Loading
 * and deleting each run on a SwingWorker behind a modal WaitDialog. Their done() step reads the
 * shared error flag to decide whether the list and the delete button stay enabled. The helper, the
 * open sessions, the chosen session and the certificate array are kept in fields so the selection
 * listener and the delete path can reuse what the last load found. The list index is used both
 * into certs and into the helper's hObjects list.
 */
package com.obveren;

import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.Utilities;
import com.obveren.pkcs11helper.WaitDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Main frame: initComponents builds the widgets, the constructor wires logging and keys, and the
 * private methods do the token work off the event thread.
 */
public class MainGestor extends JFrame {

    /**
     * Assigned in the constructor, not at declaration, so it stays null until a MainGestor has
     * been built; every log call below depends on that.
     */
    static Logger log;
    /**
     * Reloaded at the start of each load, delete and selection event, so every message lookup goes
     * through this field rather than a local copy.
     */
    private ResourceBundle bundle;
    /**
     * Outcome flag shared between the worker thread and done(): loadCertificatesAsync and
     * deleteCertificate set it to true first, and only a load that found at least one certificate
     * sets it back to false, so every early error return leaves the list disabled.
     */
    private boolean error = true;
    /**
     * Handle of the token session the user works with; set by loadCertificates to one entry of
     * session, or to -1 when the reader choice is cancelled.
     */
    private long selectedSession = 0;
    /**
     * Rebuilt by each load through PKCS11Helper.initHelper; stays null until the first load, which
     * is why the close-session guards test it first.
     */
    private PKCS11Helper pk11h;
    /**
     * Filled by the last successful load; position i matches list entry i, which the selection
     * listener relies on when it indexes this array.
     */
    private X509Certificate[] certs = null;
    /**
     * Shared formatter for the validity dates shown in the detail panel, e.g. a notAfter of 5
     * March 2026 at 14:07:09 prints as 05 / 03 / 26 (14:07:09).
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd / MM / yy (HH:mm:ss)");
    /**
     * Session handles from the last openSession call, one per reader that answered; passed whole
     * to closeSession before a reload and on exit.
     */
    private ArrayList<Long> session = null;

    /**
     * Builds the frame and hooks keyboard handling; no token access happens here, the first load
     * waits for the user.
     */
    public MainGestor() {
        // Runs first because the later steps use the packed components, such as the logo label
        // size and the load button.
        initComponents();
        // Both properties are set before the first LogManager call, so they are already in place
        // when the logging system reads its configuration.
        System.setProperty("logFilename", "Gestor de Certificados");
        System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
        log = LogManager.getLogger(MainGestor.class.getName());
        // Any exception that escapes a thread, including the worker threads started below, goes to
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        // Centring after initComponents has packed the frame, so the window size used for centring
        // is the final one.
        setLocationRelativeTo(null);//para centrar la ventana en la pantalla
        setResizable(false);

        // Window icon taken from the classpath resource; getResource returning null here would
        // stop construction, so the image must ship with the program.
        Image icon = new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage();
        setIconImage(icon);

        // Moves focus out of the button's focus cycle at start-up.
        loadButton.transferFocusUpCycle();

        // Makes the load button the root pane's default button.
        getRootPane().setDefaultButton(loadButton);

        // The description text comes from the bundle; word wrapping is switched on after it
        // because the scroll pane around it never shows a horizontal scroll bar.
        textAreaDesc.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainGestor.jtextArea"));
        textAreaDesc.setLineWrap(true);
        textAreaDesc.setWrapStyleWord(true);

        // The logo is rescaled to the label's current width and height, which exist only because
        // initComponents already packed the frame with a fixed 70 by 70 label.
        icon = new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage();
        Image icon2 = icon.getScaledInstance(labelLogo.getWidth(), labelLogo.getHeight(), Image.SCALE_SMOOTH);
        ImageIcon resizeIcon = new ImageIcon(icon2);
        labelLogo.setIcon(resizeIcon);

        // Keyboard
        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {

                // Enter acts on the button that owns the event: load, delete or exit. The source
                // check keeps Enter on one button from firing the others.
                if (evt.getSource() == loadButton && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    loadCertificatesAsync();
                } else if (evt.getSource() == deleteButton && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    deleteCertificate();
                } else {
                    // Escape exits from any component this listener is on, while Enter exits only
                    // when the exit button is the source.
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE || (evt.getSource() == exitButton && evt.getKeyCode() == KeyEvent.VK_ENTER)) {
                        exitApplication();
                    }
                }
            }
        };

        // Key events go to the focused component, so the same listener is added to the frame and
        // to each of the three buttons.
        addKeyListener(keyListener);
        loadButton.addKeyListener(keyListener);
        deleteButton.addKeyListener(keyListener);
        exitButton.addKeyListener(keyListener);

    }

    /**
     * Runs on a worker thread and always returns a non-null array: either one display name per
     * certificate, in the order of certs, or a one-element array with a bundle message. The error
     * flag, not the array, tells callers which case it is.
     */
    private String[] loadCertificates() {
        // Every return before the certificate read leaves error untouched, so callers must have
        // set it to true beforehand.
        log.debug("INICIO cargarCertificados");
        String errorCerts = null;
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        // Sessions from an earlier load are closed before the helper is rebuilt; any failure while
        // closing is ignored so the reload still goes ahead.
        if (null != pk11h && null != pk11h.p11) {//Antes de cargar la librería se cierra posibles sesiones abiertas
            try {
                pk11h.closeSession(session);
            } catch (Exception ex) {
            }
        }

        //Se carga la librería e iniciamos la PKCS11Helper
        pk11h = PKCS11Helper.initHelper((byte) 0);

        // A null helper ends the load with the errorLibrary message and no session is opened.
        if (pk11h == null) {//Problema: falta librería --> error
            errorCerts = bundle.getString("MainFrameGestor.errorLibrary");
            return new String[]{errorCerts};
        } else {
            // getP11Instance returns a mode code: 1 and 2 give the generic error message, 3 gives
            // the errorVM message, and any other value continues to the library version check.
            int p11Mode = pk11h.getP11Instance();

            if (p11Mode == 1 || p11Mode == 2) {
                errorCerts = bundle.getString("MainFrameGestor.error");
                return new String[]{errorCerts};
            } else if (p11Mode == 3) {
                errorCerts = bundle.getString("MainFrameGestor.errorVM");
                return new String[]{errorCerts};
            } else {
                // Minimum library versions differ by platform: on Windows major 0, or major 1 with
                // minor below 22, is rejected, e.g. 1.21 fails while 1.22 and 2.0 pass; elsewhere
                // the minor must reach 30. The required version is appended to the message.
                if (Utilities.isWindows) {
                    if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 22)) {
                        errorCerts = bundle.getString("MainFrameGestor.errorLib") + " 1.0.2.2";
                        return new String[]{errorCerts};
                    }
                } else {
                    if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 30)) {
                        errorCerts = bundle.getString("MainFrameGestor.errorLib") + " 1.3.1";
                        return new String[]{errorCerts};
                    }
                }

                //Abrimos una sesión con PKCS
                session = pk11h.openSession(PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, (byte) 0);

                if (session == null || session.isEmpty()) {
                    errorCerts = bundle.getString("MainFrameGestor.noCard");
                    return new String[]{errorCerts};
                } else {
                    //Solo hay un PC/SC activo, se sigue su ejecución de forma normal.
                    if (session.size() > 1) {//Ejecuta una combobox para seleccionar el PC/SC deseado.              
                        int resp = Utilities.generateCombo(null, pk11h.lectores.toArray(new String[pk11h.lectores.size()]));
                        // A combo result of -1 means the user closed it without choosing; that is
                        // stored as selectedSession -1 and turned into the cancel message below.
                        if (resp != -1) {
                            this.selectedSession = session.get(resp);
                        } else {
                            this.selectedSession = -1;
                        }
                    } else {
                        // With exactly one reader its session is used without asking.
                        this.selectedSession = session.get(0);
                    }

                    if (selectedSession != -1) {
                        // Reads the certificates from the chosen session; null means the read
                        // failed and an empty array means the token holds none, both reported as
                        // errors with error set to true.
                        this.certs = pk11h.getCertificates(selectedSession);

                        if (certs == null) {
                            errorCerts = bundle.getString("MainFrameGestor.errorCerts");
                            log.debug("FIN cargarCertificados NO OK");
                            error = true;
                            return new String[]{errorCerts};
                        } else if (certs.length <= 0) {
                            errorCerts = bundle.getString("MainFrameGestor.nocerts");
                            log.debug("FIN cargarCertificados NO OK");
                            error = true;
                            return new String[]{errorCerts};
                        } else {
                            // Builds one display name per certificate, keeping the same index as
                            // certs so list positions map back to certificates.
                            int i = 0;
                            String extract;
                            String[] toret = new String[certs.length];
                            for (X509Certificate cert : certs) {
                                X500Principal principal = cert.getSubjectX500Principal();
                                String description = principal.getName("RFC1779");
                                // Display name fallback: the CN value is tried first, then OU,
                                // then O, then C; if none of them yields a value the whole RFC
                                // 1779 subject name is shown.
                                extract = Utilities.extraerString(description, "CN=", ",", true);
                                if (extract == null) {
                                    extract = Utilities.extraerString(description, "OU=", ",", true);
                                    if (extract == null) {
                                        extract = Utilities.extraerString(description, "O=", ",", true);
                                        if (extract == null) {
                                            extract = Utilities.extraerString(description, "C=", ",", true);
                                        }
                                    }
                                }
                                toret[i] = extract != null ? extract : description;
                                i++;
                            }
                            // Only this success path enables the delete button and clears the
                            // error flag; done() then selects the first entry.
                            deleteButton.setEnabled(true);
                            log.debug("FIN cargarCertificados OK");
                            error = false;
                            return toret;
                        }
                    } else {
                        // Reached when the reader combo was cancelled; no certificates are read
                        // and error keeps the value the caller set.
                        errorCerts = bundle.getString("MainFrameGestor.cancel");
                        return new String[]{errorCerts};
                    }
                }
            }
        }
    }

    /**
     * Starts a load from the event thread: a modal wait dialog is shown while loadCertificates
     * runs on a SwingWorker, and done() fills the list from the result.
     */
    private void loadCertificatesAsync() {
        // Reset before the worker starts so any early return in loadCertificates that does not
        // touch the flag is treated as a failure.
        error = true;
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");

        // The dialog and worker are created in a later event so the key or mouse handler that
        // called this returns first.
        java.awt.EventQueue.invokeLater(() -> {
            final SwingWorker worker;
            final WaitDialog dialog = new WaitDialog(MainGestor.this, true);
            worker = new SwingWorker() {
                @Override
                protected Object doInBackground() {
                    // Runs loadCertificates off the event thread, so the token calls do not freeze
                    // the window while the wait dialog is up.
                    return loadCertificates();
                }

                @Override
                protected void done() {
                    // done() runs on the event thread; disposing the modal dialog releases the
                    // setVisible(true) call below that was blocking.
                    dialog.dispose();

                    try {
                        // get() returns the array from doInBackground, or throws
                        // ExecutionException if loadCertificates threw.
                        Object o = get();

                        if (o != null) {
                            String[] toret = (String[]) o;
                            // The list shows the result either way: certificate names on success,
                            // or the single message entry on failure.
                            listCertificates.setListData(toret);

                            // On success the first entry is selected, which fires the selection
                            // listener and fills the detail panel; on failure the list and the
                            // delete button are disabled so a message entry cannot be picked or
                            // deleted.
                            if (!error) {
                                listCertificates.setSelectedIndex(0);
                                listCertificates.setEnabled(true);
                            } else {
                                listCertificates.setEnabled(false);
                                deleteButton.setEnabled(false);
                            }
                        } else {
                            // Covers a null result from the worker by showing the generic error
                            // message instead of leaving the old list in place.
                            listCertificates.setListData(new String[]{bundle.getString("MainFrameGestor.error")});
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        log.error("Exception: ", e);
                        listCertificates.setListData(new String[]{bundle.getString("MainFrameGestor.error")});
                    }
                }
            };

            // The worker is started before the modal dialog is shown because setVisible(true) on a
            // modal dialog does not return until done() disposes it.
            worker.execute();
            dialog.setVisible(true);
        });

    }

    /**
     * Closes open sessions, then ends the process with status 0; used by the exit button, Enter on
     * it and Escape.
     */
    private void exitApplication() {
        // Close failures are ignored so the program still exits when the token was removed or the
        // helper is in a bad state.
        if (null != pk11h && null != pk11h.p11) {//Antes de salir se cierra posibles sesiones abiertas
            try {
                pk11h.closeSession(session);
            } catch (Exception ex) {
            }
        }

        setVisible(false);
        dispose();
        System.exit(0);
    }

    /**
     * Asks for confirmation, then on a worker logs in to the selected session, destroys the object
     * for the selected list entry and reloads the list.
     */
    private void deleteCertificate() {
        // Reset up front so the login failure and cancel returns below leave the list and delete
        // button disabled.
        error = true;

        //Preguntamos si desea eliminar el certificado seleccionado.
        EventQueue.invokeLater(() -> {
            // Captures the frame for use as the parent of the dialogs and the login prompt inside
            // the worker.
            final MainGestor pan = MainGestor.this;
            //Preguntamos antes de eliminar.
            int decision = JOptionPane.showConfirmDialog(pan, this.bundle.getString("MainGestor.question"), "Warning", JOptionPane.YES_NO_OPTION);

            if (decision == JOptionPane.YES_OPTION) {
                final SwingWorker worker;
                final WaitDialog dialog = new WaitDialog(pan, true);

                worker = new SwingWorker() {
                    @Override
                    protected Object doInBackground() {
                        boolean flag = true;
                        // login returns a code: 0 or 3 lets the delete go ahead, 1 gives the
                        // cancel message, 4 gives errorLogin, and any other value gives errorPIN.
                        int resp = pk11h.login(pan, selectedSession);

                        if (resp == 0 || resp == 3) {
                            try {
                                log.debug("C_DestroyObject");
                                // The object handle is taken from hObjects at the currently
                                // selected list index, so the deleted object is the one that sits
                                // at the same position as the highlighted entry.
                                pk11h.p11.C_DestroyObject(selectedSession, pk11h.hObjects.get(listCertificates.getSelectedIndex()));
                            } catch (PKCS11Exception ex) {
                                log.error("Exception: ", ex);
                                // A failed destroy clears flag so the success message is skipped;
                                // the key reload, logout and list reload below still run.
                                flag = false;
                                JOptionPane.showMessageDialog(pan, bundle.getString("MainGestor.errorCert"), null, JOptionPane.ERROR_MESSAGE);
                            }

                            // Public and private keys are reloaded and the session logged out
                            // whether or not the destroy worked, so the helper's key state matches
                            // the token before the reload.
                            pk11h.loadPublicKeys(selectedSession);
                            pk11h.loadPrivateKeys(selectedSession);
                            pk11h.logout(selectedSession);

                            if (flag) {
                                // loadCertificates below sets error again from its own outcome,
                                // and that value is what done() reads.
                                error = false;
                                JOptionPane.showMessageDialog(pan, bundle.getString("MainGestor.ok"), null, JOptionPane.INFORMATION_MESSAGE);
                            }

                            // Reloads the list from the token so the deleted certificate no longer
                            // appears; this also closes the current sessions and opens new ones.
                            return loadCertificates();
                        } else if (resp == 1) {
                            // Login-failure returns keep error true, so done() disables the list
                            // and the delete button while showing the message.
                            return new String[]{bundle.getString("MainFrameGestor.cancel")};
                        } else if (resp == 4) {
                            return new String[]{bundle.getString("MainFrameGestor.errorLogin")};
                        }

                        return new String[]{bundle.getString("MainFrameGestor.errorPIN")};
                    }

                    @Override
                    protected void done() {
                        // Same completion path as a load: dispose the wait dialog, then show the
                        // returned entries and enable or disable the list by the error flag.
                        dialog.dispose();

                        try {
                            Object o = get();

                            if (null != o) {
                                String[] toret = (String[]) o;
                                listCertificates.setListData(toret);

                                if (!error) {
                                    listCertificates.setSelectedIndex(0);
                                    listCertificates.setEnabled(true);
                                } else {
                                    listCertificates.setEnabled(false);
                                    deleteButton.setEnabled(false);
                                }
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                            log.error("Exception: ", ex);
                            JOptionPane.showMessageDialog(pan, bundle.getString("MainGestor.errorCert"), null, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };

                // Started before the modal dialog is shown, since setVisible(true) blocks until
                // done() disposes the dialog.
                worker.execute();
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x01, 0x0F, 0xF2} gives 010FF2, and the result is
     * cut to 60 characters, so only the first 30 bytes ever show.
     */
    public static String bytesToHex(byte[] bytes) { /* convert a byte array to a string showing its hex value, ie '010FF2710C37332500' */
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        // Exactly two output characters per input byte; an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -14 becomes 242, so
            // the shift below cannot pull in sign bits.
            int v = bytes[j] & 0xFF;
            // j << 1 is the output position 2j; for 242 the high nibble 242 >>> 4 = 15 gives F and
            // the low nibble 242 & 0x0F = 2 gives 2, so F2.
            hexChars[j << 1] = hexArray[v >>> 4];
            hexChars[(j << 1) + 1] = hexArray[v & 0x0F];
        }

        // A 40-byte ID gives 80 hex characters, which are cut to the first 60.
        if (hexChars.length > 60) {
            return new String(hexChars).substring(0, 60);
        } else {
            return new String(hexChars);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Every component field is created here before any of them is configured, since the
        // layouts below refer to all of them.
        jPanel1 = new JPanel();
        labelFNMT = new JLabel();
        labelLogo = new JLabel();
        scrollPaneDesc = new JScrollPane();
        textAreaDesc = new JTextArea();
        jPanel2 = new JPanel();
        scrollPaneList = new JScrollPane();
        listCertificates = new JList<>();
        loadButton = new JButton();
        deleteButton = new JButton();
        exitButton = new JButton();
        jPanel3 = new JPanel();
        labelLabel = new JLabel();
        labelID = new JLabel();
        labelTransmitter = new JLabel();
        textFieldLabel = new JTextField();
        textFieldID = new JTextField();
        textFieldTransmitter = new JTextField();
        labelValidity = new JLabel();
        labelStartDate = new JLabel();
        labelEndDate = new JLabel();
        labelCurrentStatus = new JLabel();
        textFieldStartDate = new JTextField();
        textFieldEndDate = new JTextField();
        textFieldCurrentStatus = new JTextField();
        labelIconStatus = new JLabel();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();

        // Closing the window with the title bar exits the JVM directly, without going through
        // exitApplication.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A local bundle used only for the labels and titles set while building the form; it does
        // not set the field of the same name.
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        setTitle(bundle.getString("MainGestor.title")); // NOI18N

        labelFNMT.setFont(new Font("SansSerif", 1, 18)); // NOI18N
        labelFNMT.setText(bundle.getString("MainGestor.labelFNMT.text")); // NOI18N
        labelFNMT.setFocusable(false);

        labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        labelLogo.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
        labelLogo.setFocusable(false);
        // Minimum, maximum and preferred size are all 70 by 70, so the label keeps that size; the
        // constructor scales the logo to it.
        labelLogo.setMaximumSize(new Dimension(70, 70));
        labelLogo.setMinimumSize(new Dimension(70, 70));
        labelLogo.setPreferredSize(new Dimension(70, 70));


        // The description area is shown as plain text: no border, no scroll bars and no focus.
        scrollPaneDesc.setBorder(null);
        scrollPaneDesc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setFocusable(false);

        textAreaDesc.setEditable(false);
        textAreaDesc.setBackground(new Color(240, 240, 240));
        textAreaDesc.setColumns(20);
        textAreaDesc.setFont(new Font("SansSerif", 0, 12)); // NOI18N
        textAreaDesc.setRows(5);
        textAreaDesc.setFocusable(false);
        scrollPaneDesc.setViewportView(textAreaDesc);

        // Header panel: title and description stacked on the left, the 70-pixel logo on the right.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(labelFNMT, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(scrollPaneDesc))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelLogo, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(labelLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(labelFNMT)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(scrollPaneDesc, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("MainGestor.jPanel2.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", 0, 12))); // NOI18N
        jPanel2.setToolTipText(bundle.getString("MainGestor.jPanel2.toolTipText")); // NOI18N

        scrollPaneList.setFocusable(false);

        listCertificates.setFont(new Font("SansSerif", 0, 12)); // NOI18N
        // Single selection keeps one index that maps to one certificate and one object handle.
        listCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list cannot take focus, so selection happens by mouse or by the code after each
        // load.
        listCertificates.setFocusable(false);
        // Fills the detail panel from certs and the helper whenever the selection changes,
        // including the programmatic selections after a load or delete.
        listCertificates.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                // Refreshes the shared bundle field before the delayed update below uses it for
                // the status text.
                MainGestor.this.bundle = ResourceBundle.getBundle("com/obveren/Bundle");
                // The update is deferred to a later event, so by the time it runs the selection
                // may have changed or been cleared; the index is read again inside.
                java.awt.EventQueue.invokeLater(() -> {
                    //Caso que se seleccione una entrada del listbox
                    if (listCertificates.getSelectedIndex() != -1) {
                        // The selected index is used directly into certs and, below, into
                        // hObjects; both come from the same load that filled the list.
                        X509Certificate cert = certs[listCertificates.getSelectedIndex()];
                        X500Principal principal = cert.getSubjectX500Principal();
                        String strprincipal = principal.getName("RFC1779");
                        String strprincipalissuer = cert.getIssuerDN().getName();
                        // Same CN, OU, O, C fallback as the list names, so the Label field matches
                        // the entry text.
                        String extract = Utilities.extraerString(strprincipal, "CN=", ",", true);

                        if (extract == null) {
                            extract = Utilities.extraerString(strprincipal, "OU=", ",", true);
                            if (extract == null) {
                                extract = Utilities.extraerString(strprincipal, "O=", ",", true);
                                if (extract == null) {
                                    extract = Utilities.extraerString(strprincipal, "C=", ",", true);
                                }
                            }
                        }

                        extract = extract != null ? extract : strprincipal;
                        textFieldLabel.setText(extract);

                        // Asks the helper for the ID of the object at the selected position in the
                        // chosen session; a null ID leaves the field with its previous text.
                        byte[] bid = pk11h.getID(selectedSession, pk11h.hObjects.get(listCertificates.getSelectedIndex()));

                        if (bid != null) {
                            // IDs longer than 62 bytes are shown with an 11-point font instead of
                            // 12.
                            if (bid.length > 62) {
                                textFieldID.setFont(new Font("SansSerif", 0, 11));
                            } else {
                                textFieldID.setFont(new Font("SansSerif", 0, 12));
                            }

                            String id = bytesToHex(bid);
                            textFieldID.setText(id);
                        }

                        // The issuer is taken from getIssuerDN().getName() rather than the RFC
                        // 1779 form used for the subject, and goes through the same attribute
                        // fallback.
                        extract = Utilities.extraerString(strprincipalissuer, "CN=", ",", true);

                        if (extract == null) {
                            extract = Utilities.extraerString(strprincipalissuer, "OU=", ",", true);
                            if (extract == null) {
                                extract = Utilities.extraerString(strprincipalissuer, "O=", ",", true);
                                if (extract == null) {
                                    extract = Utilities.extraerString(strprincipalissuer, "C=", ",", true);
                                }
                            }
                        }

                        extract = extract != null ? extract : strprincipalissuer;
                        textFieldTransmitter.setText(extract);
                        textFieldStartDate.setText(dateFormat.format(cert.getNotBefore()));
                        textFieldEndDate.setText(dateFormat.format(cert.getNotAfter()));

                        // checkValidity compares against the current time; valid, expired and not
                        // yet valid each set their own status text and indicator image.
                        try {
                            certs[listCertificates.getSelectedIndex()].checkValidity();
                            textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.valid"));
                            labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledon.png")));
                        } catch (CertificateExpiredException ex) {
                            textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.noValid"));
                            labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledred.png")));
                        } catch (CertificateNotYetValidException ex) {
                            textFieldCurrentStatus.setText(MainGestor.this.bundle.getString("MainFrameGestor.noValidYet"));
                            labelIconStatus.setIcon(new ImageIcon(getClass().getResource("/Resources/Ledoff.png")));
                        }

                        // Re-packs the frame so the window fits the new field contents.
                        pack();
                    } else {// Caso que no se seleccione ninguna entrada
                        // With no selection, as after a failed load, every detail field and the
                        // status icon are cleared.
                        textFieldLabel.setText("");
                        textFieldID.setText("");
                        textFieldTransmitter.setText("");
                        textFieldStartDate.setText("");
                        textFieldEndDate.setText("");
                        textFieldCurrentStatus.setText("");
                        labelIconStatus.setIcon(null);
                    }
                });
            }
        });
        scrollPaneList.setViewportView(listCertificates);

        loadButton.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        loadButton.setText(bundle.getString("MainGestor.loadButton.text")); // NOI18N
        loadButton.setMaximumSize(null);
        loadButton.setMinimumSize(null);
        loadButton.setPreferredSize(null);
        // Actions are bound to mouse clicks and to the key listener from the constructor, not to
        // an ActionListener.
        loadButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                loadCertificatesAsync();
            }
        });

        deleteButton.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        deleteButton.setText(bundle.getString("MainGestor.deleteButton.text")); // NOI18N
        // Starts disabled; only a successful load enables it, so delete cannot run before certs
        // and hObjects are filled.
        deleteButton.setEnabled(false);
        deleteButton.setMaximumSize(null);
        deleteButton.setMinimumSize(null);
        deleteButton.setPreferredSize(null);
        deleteButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                deleteCertificate();
            }
        });

        exitButton.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        exitButton.setText(bundle.getString("MainGestor.exitButton.text")); // NOI18N
        exitButton.setMaximumSize(null);
        exitButton.setMinimumSize(null);
        exitButton.setPreferredSize(null);
        exitButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                exitApplication();
            }
        });

        // Middle panel: the certificate list on the left at 408 by 95 pixels, with the three
        // buttons stacked on its right at a shared width.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollPaneList, GroupLayout.PREFERRED_SIZE, 408, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(loadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(exitButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(scrollPaneList, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(loadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(exitButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(null, bundle.getString("MainGestor.jPanel3.border.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("SansSerif", 0, 12))); // NOI18N
        jPanel3.setMaximumSize(null);
        // Fixed preferred size for the detail panel; the main layout below gives it at least 517
        // pixels of width.
        jPanel3.setPreferredSize(new java.awt.Dimension(527, 243));

        labelLabel.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelLabel.setText(bundle.getString("MainGestor.labelLabel.text")); // NOI18N
        labelLabel.setFocusable(false);

        labelID.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelID.setText(bundle.getString("MainGestor.labelID.text")); // NOI18N
        labelID.setFocusable(false);

        labelTransmitter.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelTransmitter.setText(bundle.getString("MainGestor.labelTransmitter.text")); // NOI18N
        labelTransmitter.setFocusable(false);

        textFieldLabel.setEditable(false);
        textFieldLabel.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldLabel.setFocusable(false);

        textFieldID.setEditable(false);
        textFieldID.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldID.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldID.setFocusable(false);

        textFieldTransmitter.setEditable(false);
        textFieldTransmitter.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldTransmitter.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldTransmitter.setFocusable(false);

        labelValidity.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        labelValidity.setText(bundle.getString("MainGestor.labelValidity.text")); // NOI18N

        labelStartDate.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelStartDate.setText(bundle.getString("MainGestor.labelStartDate.text")); // NOI18N
        labelStartDate.setFocusable(false);

        labelEndDate.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelEndDate.setText(bundle.getString("MainGestor.labelEndDate.text")); // NOI18N
        labelEndDate.setFocusable(false);

        labelCurrentStatus.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        labelCurrentStatus.setText(bundle.getString("MainGestor.labelCurrentStatus.text")); // NOI18N
        labelCurrentStatus.setFocusable(false);

        textFieldStartDate.setEditable(false);
        textFieldStartDate.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldStartDate.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldStartDate.setFocusable(false);

        textFieldEndDate.setEditable(false);
        textFieldEndDate.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldEndDate.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldEndDate.setFocusable(false);

        textFieldCurrentStatus.setEditable(false);
        textFieldCurrentStatus.setFont(new java.awt.Font("SansSerif", 0, 12)); // NOI18N
        textFieldCurrentStatus.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldCurrentStatus.setFocusable(false);

        labelIconStatus.setHorizontalAlignment(SwingConstants.RIGHT);

        // An empty titled border frames the 32-pixel status icon.
        labelIconStatus.setBorder(BorderFactory.createTitledBorder(""));

        // Detail panel: label, ID and issuer rows on top, then the validity heading, start and end
        // dates, and the current status row with the icon to its right.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                                .addGap(27, 27, 27)
                                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(labelEndDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                                                .addComponent(labelStartDate, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                                        .addComponent(labelCurrentStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                                                .addComponent(labelValidity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addGap(40, 40, 40)))
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                        .addComponent(textFieldEndDate, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                                                        .addComponent(textFieldStartDate, GroupLayout.Alignment.LEADING)
                                                        .addComponent(textFieldCurrentStatus))
                                                .addGap(41, 41, 41)
                                                .addComponent(labelIconStatus, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(labelLabel)
                                                        .addComponent(labelID)
                                                        .addComponent(labelTransmitter))
                                                .addGap(12, 12, 12)
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(textFieldID, GroupLayout.Alignment.LEADING)
                                                        .addComponent(textFieldTransmitter)
                                                        .addComponent(textFieldLabel))))
                                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(labelLabel)
                                                        .addComponent(textFieldLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(labelID)
                                                        .addComponent(textFieldID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(labelTransmitter)
                                                        .addComponent(textFieldTransmitter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                                                .addComponent(labelValidity)
                                                .addGap(7, 7, 7)
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(labelStartDate)
                                                        .addComponent(textFieldStartDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(labelEndDate)
                                                        .addComponent(textFieldEndDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(labelIconStatus, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(textFieldCurrentStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(labelCurrentStatus, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                .addGap(11, 11, 11))
        );

        jMenuBar1.setBorder(null);
        jMenuBar1.setFocusable(false);

        jMenu1.setText(bundle.getString("MainGestor.jMenu1.text")); // NOI18N
        jMenu1.setFocusable(false);
        jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
        jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The menu acts on a mouse click and shows an about dialog with the logo scaled to 40 by
        // 40 and the program version under the bundle text.
        jMenu1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                Image icon = new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage();
                Image icon2 = icon.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
                ImageIcon resizeIcon = new ImageIcon(icon2);
                // Reloads the shared bundle field, the same way the event handlers above do,
                // before reading the app text.
                MainGestor.this.bundle = ResourceBundle.getBundle("com/obveren/Bundle");
                JOptionPane.showMessageDialog(MainGestor.this, MainGestor.this.bundle.getString("MainCertsUpdate.app") + "\n1.4.0.1", null, JOptionPane.INFORMATION_MESSAGE, resizeIcon);
            }
        });
        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        // Content pane: header panel at a fixed 87 pixels high, then the list panel and the detail
        // panel stacked below it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE))))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Packing here gives the components their sizes, which the constructor then uses for
        // centring and for scaling the logo.
        pack();
    }
    private JButton deleteButton;
    private JButton exitButton;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JLabel labelCurrentStatus;
    private JLabel labelEndDate;
    private JLabel labelFNMT;
    private JLabel labelID;
    private JLabel labelIconStatus;
    private JLabel labelLabel;
    private JLabel labelLogo;
    private JLabel labelStartDate;
    private JLabel labelTransmitter;
    private JLabel labelValidity;
    /**
     * Entries are plain strings whose positions match certs and hObjects after a successful load;
     * after a failure they hold one message entry and the list is disabled.
     */
    private JList listCertificates;
    private JButton loadButton;
    private JScrollPane scrollPaneDesc;
    private JScrollPane scrollPaneList;
    private JTextArea textAreaDesc;
    private JTextField textFieldCurrentStatus;
    private JTextField textFieldEndDate;
    private JTextField textFieldID;
    private JTextField textFieldLabel;
    private JTextField textFieldStartDate;
    private JTextField textFieldTransmitter;
}
