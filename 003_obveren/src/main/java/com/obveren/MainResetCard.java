/*
 * Builds a fixed-size window that, when Next is activated, deletes every object on a smart card
 * token through PKCS#11 and then runs further card commands over a PC/SC connection, reporting the
 * outcome in a separate results window. The constructor lays out three stacked panels and wires
 * the mouse and key listeners. startOperation hides this window, shows the results window and runs
 * the card work in a SwingWorker behind a wait dialog. doInBackground returns a localized message
 * for each outcome. done shows that message, enables the results buttons, then closes the PKCS#11
 * sessions and the PC/SC connection that the worker stored in the shared fields.
 */
package com.obveren;

import com.obveren.pkcs11helper.CeresCommand;
import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PCSCHelper;
import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.ResultsFrame;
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
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.smartcardio.CardTerminal;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class MainResetCard extends JFrame {
    /**
     * Static, but assigned only in the constructor, so code that logs must run after a
     * MainResetCard has been constructed; done relies on this when it logs exceptions.
     */
    static Logger log;
    private ResultsFrame results;
    private PKCS11Helper pk11h;
    private PCSCHelper pcsc;
    /**
     * Passed as the second argument of results.setEnableButton in done. startOperation resets it
     * to true, and only the fully successful path in doInBackground sets it to false.
     */
    private boolean back = true;
    private CeresCommand ceres;
    /**
     * Session handles opened by openSession. doInBackground picks an entry by the same index it
     * uses in pk11h.lectores, so the two lists are read as parallel, and done passes the whole
     * list back to closeSession.
     */
    private ArrayList<Long> session;
    /**
     * Handle of the chosen session; -1 marks that no reader was picked from the selection combo,
     * and the worker then stops with the cancel message.
     */
    private long se = 0;
    private JButton buttonBack;
    private JButton buttonCancel;
    private JButton buttonNext;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JSeparator jSeparator1;
    private JSeparator jSeparator3;
    private JLabel labelLogo;
    private JLabel labelWelcome;
    private JScrollPane scrollPaneDesc;
    private JTextArea textAreaDesc;

    /**
     * Creates every component first, then lays them out, then configures logging and the global
     * exception handler, and finally adds the keyboard handling. The frame is packed, centred and
     * made non-resizable here, but it is not shown; the caller must call setVisible.
     */
    public MainResetCard() {
        this.jPanel1 = new JPanel();
        this.labelWelcome = new JLabel();
        this.jSeparator1 = new JSeparator();
        this.jPanel2 = new JPanel();
        this.scrollPaneDesc = new JScrollPane();
        this.textAreaDesc = new JTextArea();
        this.labelLogo = new JLabel();
        this.jPanel3 = new JPanel();
        this.buttonBack = new JButton();
        this.buttonNext = new JButton();
        this.buttonCancel = new JButton();
        this.jSeparator3 = new JSeparator();
        this.jMenuBar1 = new JMenuBar();
        this.jMenu1 = new JMenu();
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // Every visible text comes from this bundle, so a missing key makes getString throw a
        // MissingResourceException while the window is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); // NOI18N
        this.setTitle(bundle.getString("MainResetCard.title")); // NOI18N
        this.setIconImages(null);
        this.setMinimumSize(null);
        this.jPanel1.setFocusable(false);
        this.jPanel1.setPreferredSize(new Dimension(448, 43));
        this.labelWelcome.setFont(new Font("SansSerif", 1, 12)); // NOI18N
        this.labelWelcome.setText(bundle.getString("MainResetCard.labelWelcome.text")); // NOI18N
        this.labelWelcome.setToolTipText(bundle.getString("MainResetCard.labelWelcome.toolTipText")); // NOI18N
        this.labelWelcome.setFocusable(false);
        GroupLayout jPanel1Layout = new GroupLayout(this.jPanel1);
        this.jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(this.jSeparator1).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(this.labelWelcome, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE).addContainerGap()));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(this.labelWelcome).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(this.jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(8, 8, 8)));
        this.jPanel2.setFocusable(false);
        this.jPanel2.setPreferredSize(new Dimension(448, 146));
        this.scrollPaneDesc.setBorder(null);
        this.scrollPaneDesc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPaneDesc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.scrollPaneDesc.setFocusable(false);
        this.scrollPaneDesc.setMaximumSize(null);
        this.scrollPaneDesc.setMinimumSize(null);
        // The scroll pane and the text area share the same 304x75 preferred size, and both scroll
        // bars are disabled. Description text longer than that box is therefore cut off instead of
        // scrolled.
        this.scrollPaneDesc.setPreferredSize(new Dimension(304, 75));
        this.textAreaDesc.setEditable(false);
        this.textAreaDesc.setBackground(new Color(240, 240, 240));
        this.textAreaDesc.setColumns(20);
        this.textAreaDesc.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        this.textAreaDesc.setRows(5);
        this.textAreaDesc.setText(bundle.getString("MainResetCard.textAreaDesc.text")); // NOI18N
        this.textAreaDesc.setAutoscrolls(false);
        this.textAreaDesc.setBorder(null);
        this.textAreaDesc.setFocusable(false);
        this.textAreaDesc.setMaximumSize(null);
        this.textAreaDesc.setMinimumSize(null);
        this.textAreaDesc.setPreferredSize(new Dimension(304, 75));
        this.scrollPaneDesc.setViewportView(this.textAreaDesc);
        this.labelLogo.setIcon(new ImageIcon(this.getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
        this.labelLogo.setFocusable(false);
        GroupLayout jPanel2Layout = new GroupLayout(this.jPanel2);
        this.jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(this.labelLogo).addPreferredGap(LayoutStyle.RELATED).add(this.scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().add(this.labelLogo).add(0, 26, Short.MAX_VALUE)).add(this.scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        this.jPanel3.setPreferredSize(new Dimension(448, 45));
        this.buttonBack.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        this.buttonBack.setText(bundle.getString("MainResetCard.buttonBack.text")); // NOI18N
        this.buttonBack.setEnabled(false);
        this.buttonBack.setFocusable(false);
        this.buttonNext.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        this.buttonNext.setText(bundle.getString("MainResetCard.buttonNext.text")); // NOI18N
        // Only a mouse click starts the operation here; there is no ActionListener, so keyboard
        // activation goes through the key listener added at the end of the constructor.
        this.buttonNext.addMouseListener(new MouseAdapter() {

            @Override
            public final void mouseClicked(final MouseEvent evt) {
                MainResetCard.this.startOperation();
            }
        });
        this.buttonCancel.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        this.buttonCancel.setText(bundle.getString("MainResetCard.buttonCancel.text")); // NOI18N
        // Cancel closes the window and terminates the whole JVM, not just this frame.
        this.buttonCancel.addMouseListener(new MouseAdapter() {

            @Override
            public final void mouseClicked(final MouseEvent evt) {
                MainResetCard.this.setVisible(false);
                MainResetCard.this.dispose();
                System.exit(0);
            }
        });
        GroupLayout jPanel3Layout = new GroupLayout(this.jPanel3);
        this.jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(this.buttonBack).add(2, 2, 2).add(this.buttonNext).add(18, 18, 18).add(this.buttonCancel).addContainerGap()).add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(this.jSeparator3, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)));
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE).add(this.buttonCancel).add(this.buttonNext).add(this.buttonBack)).addContainerGap()).add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().add(this.jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).add(0, 37, Short.MAX_VALUE))));
        this.jMenuBar1.setBorder(null);
        this.jMenuBar1.setFocusable(false);
        this.jMenu1.setText(bundle.getString("MainResetCard.jMenu1.text")); // NOI18N
        this.jMenu1.setFocusable(false);
        this.jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
        this.jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The menu acts as an About entry. It scales the logo to 40x40 and shows the application
        // name from the bundle followed by a fixed version string.
        this.jMenu1.addMouseListener(new MouseAdapter() {

            @Override
            public final void mouseClicked(final MouseEvent evt) {
                Image img = new ImageIcon(MainResetCard.this.getClass().getResource("/Resources/fnmtNegro.png")).getImage();
                Image newimg = img.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
                ImageIcon imageIcon = new ImageIcon(newimg);
                ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); // NOI18N
                JOptionPane.showMessageDialog(MainResetCard.this, bundle.getString("MainCertsUpdate.app") + "\n1.4.0.1", null, JOptionPane.INFORMATION_MESSAGE, imageIcon);
            }
        });
        this.jMenuBar1.add(this.jMenu1);
        this.setJMenuBar(this.jMenuBar1);
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(this.jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(this.jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(this.jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(this.jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(this.jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(this.jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(0, 0, 0)));
        // pack runs before the line-wrap settings below, so the sizes it computes come from the
        // fixed preferred sizes rather than from the wrapped text.
        this.pack();
        // Both properties are set before LogManager.getLogger is first called in this class, so
        // they are in place when the logger is obtained; moving these lines after getLogger would
        // lose that ordering.
        System.setProperty("logFilename", "Formatear Tarjeta");
        System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
        log = LogManager.getLogger(MainResetCard.class.getName());
        // Installs a JVM-wide handler, so exceptions escaping any thread, including the worker, go
        // to MyUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        this.textAreaDesc.setLineWrap(true);
        this.textAreaDesc.setWrapStyleWord(true);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setIconImage(new ImageIcon(this.getClass().getResource("/Resources/fnmtNegro.png")).getImage());
        // Next is registered as the default button. Because it has no ActionListener, pressing
        // Enter on Next starts the operation through the key listener below, not through the
        // default button.
        this.getRootPane().setDefaultButton(this.buttonNext);
        // One listener is shared by the frame and both buttons. Enter on Next starts the
        // operation. Escape on any of the three, or Enter on Cancel, exits the JVM the same way
        // the Cancel click does.
        KeyAdapter keyListener = new KeyAdapter() {

            @Override
            public final void keyPressed(final KeyEvent evt) {
                if (evt.getSource() == MainResetCard.this.buttonNext && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    MainResetCard.this.startOperation();
                } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE || evt.getSource() == MainResetCard.this.buttonCancel && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    MainResetCard.this.setVisible(false);
                    MainResetCard.this.dispose();
                    System.exit(0);
                }
            }
        };
        this.addKeyListener(keyListener);
        this.buttonNext.addKeyListener(keyListener);
        this.buttonCancel.addKeyListener(keyListener);
    }

    /**
     * Hides this frame and shows a new ResultsFrame, so the user then deals only with that window.
     * The card work runs on a SwingWorker thread, and its UI updates go through the ResultsFrame
     * setters.
     */
    private void startOperation() {
        final ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        this.results = new ResultsFrame(this, bundle.getString("ResultsFrame.opProcess"), bundle.getString("ResultsFrame.processing"), false);
        this.results.setVisible(true);
        this.setVisible(false);
        // Reset on every run, so the success value false left by an earlier run cannot carry over
        // into this one.
        this.back = true;
        // Deferred to a later event so the results window can appear before the wait dialog is
        // created with it as its owner.
        EventQueue.invokeLater(() -> {
            final WaitDialog waitDialog = new WaitDialog(this.results, true);
            (new SwingWorker() {

                // Runs on the event thread after doInBackground finishes. It disposes the wait
                // dialog first, shows the returned message, and releases resources last, so
                // cleanup also happens when get() throws.
                @Override
                protected final void done() {
                    waitDialog.dispose();
                    try {
                        // doInBackground always returns a bundle string on the paths shown. An
                        // exception thrown inside it surfaces here as an ExecutionException and is
                        // reported with the generic error text.
                        final Object obj = this.get();
                        if (obj != null) {
                            MainResetCard.this.results.setTextArea((String) obj, 1);
                        } else {
                            MainResetCard.this.results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                            MainResetCard.this.back = true;
                        }
                        // A successful run has set back to false; every failure path leaves it
                        // true.
                        MainResetCard.this.results.setEnableButton(true, MainResetCard.this.back);
                    } catch (InterruptedException | ExecutionException ex) {
                        MainResetCard.log.error("Exception: ", ex);
                        MainResetCard.this.results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                        MainResetCard.this.results.setEnableButton(true, true);
                    }
                    // Closes sessions only when the helper was created and its PKCS#11 module is
                    // loaded. An exception thrown here is only logged, so the PC/SC disconnect
                    // below still runs.
                    if (MainResetCard.this.pk11h != null && MainResetCard.this.pk11h.p11 != null) {
                        try {
                            MainResetCard.this.pk11h.closeSession(MainResetCard.this.session);
                        } catch (Exception sex) {
                            MainResetCard.log.error("Exception: ", sex);
                        }
                    }
                    // pcsc is assigned only after a successful login, so earlier failures skip the
                    // disconnect. Because the field is not cleared, a later run that fails before
                    // that point would disconnect the helper left by the previous run again.
                    if (MainResetCard.this.pcsc != null) {
                        MainResetCard.this.pcsc.disconnect();
                    }
                }

                @Override
                protected final Object doInBackground() {
                    // Stays 0 when there is only one session. With several sessions it holds the
                    // combo choice, or -1 if nothing was chosen, and it is reused later as the
                    // PC/SC reader index.
                    int index = 0;
                    MainResetCard.this.pk11h = PKCS11Helper.initHelper((byte) 0);
                    if (MainResetCard.this.pk11h != null) {
                        final int p11Instance = MainResetCard.this.pk11h.getP11Instance();
                        boolean isError = false;
                        // Instance values 1 and 2 return the generic error message; value 3
                        // returns a separate message. Any other value continues to the version
                        // check.
                        if (p11Instance == 1 || p11Instance == 2) {
                            MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            return bundle.getString("ResultsFrame.error");
                        } else if (p11Instance == 3) {
                            MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            return bundle.getString("ResultsFrame.errorVM");
                        }
                        // Rejects library versions with major 0 or below, and versions with major
                        // 1 whose minor is under 22 on Windows or under 30 elsewhere. For example,
                        // 1.21 fails on Windows and passes elsewhere only if the minor is at least
                        // 30, so 1.29 fails on both. Version 2.0 passes either way, because minor
                        // is checked only when major is 1.
                        if (Utilities.isWindows) {
                            if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 22)) {
                                isError = true;
                            }
                        } else if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 30)) {
                            isError = true;
                        }
                        if (isError) {
                            MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            if (Utilities.isWindows) {
                                return bundle.getString("ResultsFrame.errorLib") + " 1.0.2.2";
                            }
                            return bundle.getString("ResultsFrame.errorLib") + " 1.3.1";
                        }
                        // Opens read-write serial sessions. A null or empty list leads to the
                        // no-card message.
                        MainResetCard.this.session = MainResetCard.this.pk11h.openSession(PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, (byte) 0);
                        if (MainResetCard.this.session != null && !MainResetCard.this.session.isEmpty()) {
                            String[] names;
                            // With more than one session, the user picks a reader from the names
                            // in pk11h.lectores, and the returned position selects the session
                            // handle at the same position.
                            if (MainResetCard.this.session.size() > 1) {
                                names = MainResetCard.this.pk11h.lectores.toArray(new String[MainResetCard.this.pk11h.lectores.size()]);
                                index = Utilities.generateCombo(MainResetCard.this.results, names);
                                if (index != -1) {
                                    MainResetCard.this.se = MainResetCard.this.session.get(index);
                                } else {
                                    MainResetCard.this.se = -1L;
                                }
                            } else {
                                MainResetCard.this.se = MainResetCard.this.session.get(0);
                            }
                            if (MainResetCard.this.se != -1L) {
                                // Login codes other than 0, 1 and 4 all fall through to the final
                                // no-PIN branch.
                                final int login = MainResetCard.this.pk11h.login(MainResetCard.this.results, MainResetCard.this.se);
                                if (login == 0) {
                                    // Logs out right after the objects are deleted, so the PKCS#11
                                    // work is finished before the direct PC/SC commands below
                                    // begin.
                                    MainResetCard.this.pk11h.deleteAllObjects(MainResetCard.this.se);
                                    MainResetCard.this.pk11h.logout(MainResetCard.this.se);
                                    // A new PC/SC helper is created on each successful login. Its
                                    // reader list only confirms that at least one terminal exists;
                                    // the names collected below are not otherwise used.
                                    MainResetCard.this.pcsc = new PCSCHelper();
                                    final ArrayList<CardTerminal> terminals = MainResetCard.this.pcsc.listReaders((byte) 0);
                                    if (terminals != null) {
                                        final ArrayList<String> cardTerminals = new ArrayList<>();
                                        for (final CardTerminal terminal : terminals) {
                                            cardTerminals.add(terminal.getName());
                                        }
                                        if (!cardTerminals.isEmpty()) {
                                            // Assumes the PC/SC reader order matches the PKCS#11
                                            // reader order, because the index chosen from the
                                            // PKCS#11 list selects the PC/SC terminal.
                                            MainResetCard.this.pcsc.index = index;
                                            if (MainResetCard.this.pcsc.index != -1) {
                                                // If the connection fails, the worker returns a
                                                // session error before any card command is sent.
                                                if (!MainResetCard.this.pcsc.conectar()) {
                                                    MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                    MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                    return bundle.getString("ResultsFrame.errorSession");
                                                }
                                                // The three card commands run in this order on the
                                                // connected reader. Only deleteKeyFilesUnused
                                                // reports failure here: -1 returns the cancel
                                                // message, and any other value counts as success.
                                                MainResetCard.this.ceres = new CeresCommand(MainResetCard.this.pcsc);
                                                MainResetCard.this.ceres.erasePKCS15();
                                                MainResetCard.this.ceres.trashComposeTC();
                                                if (MainResetCard.this.ceres.deleteKeyFilesUnused(MainResetCard.this.results, MainResetCard.this.pk11h) == -1) {
                                                    MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                    MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                    return bundle.getString("ResultsFrame.cancel");
                                                }
                                                // The only place back becomes false, so the results
                                                // window gets false as its second enable flag only
                                                // after every step has passed.
                                                MainResetCard.this.back = false;
                                                MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.finishedOperation"));
                                                MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                                                return bundle.getString("ResultsFrame.modifiedPIN");
                                            } else {
                                                MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                                MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                                return bundle.getString("ResultsFrame.cancel");
                                            }
                                        } else {
                                            MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                            MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                            return bundle.getString("ResultsFrame.noCard");
                                        }
                                    } else {
                                        MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                        MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                        return bundle.getString("ResultsFrame.noReader");
                                    }
                                } else if (login == 1) {
                                    MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.cancel");
                                } else if (login == 4) {
                                    MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.errorLogin");
                                } else {
                                    MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.noPIN");
                                }
                            } else {
                                MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                return bundle.getString("ResultsFrame.cancel");
                            }
                        } else {
                            MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            return bundle.getString("ResultsFrame.noCard");
                        }
                    } else {
                        MainResetCard.this.results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                        MainResetCard.this.results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                        return bundle.getString("ResultsFrame.errorLibrary");
                    }
                }
            }).execute();
            // execute is called first so the worker is already running by the time the wait dialog
            // is shown; done disposes the dialog when the work ends.
            waitDialog.setVisible(true);
        });
    }
}
