/*
 * Runs a desktop window where the user picks a smart-card reader and enters a PIN, and can also
 * enter a PUK and a new PIN to unblock a blocked card. It then writes a report document about the
 * host system and the inserted card. The constructor and actionReload read the readers into two
 * name lists and store in pcsc.index the selected reader's position among those holding a card; -2
 * means no reader was found, and actionReload and the combo listener reset it to -1 when no card
 * is matched. actionButtonNext starts a SwingWorker. Its doInBackground builds the Report, calls
 * generarInformeSistema and, for a selected card, generarInformeTarjeta, then closes the document,
 * and done() shows the outcome and releases the PKCS#11 session and the reader. Document filters
 * on the three password fields cap them at 16 characters and enable the next control in the chain
 * once enough characters are typed.
 */
package com.obveren;

import com.obveren.pkcs11helper.CeresCommand;
import com.obveren.pkcs11helper.CertificateObject;
import com.obveren.pkcs11helper.DataObject;
import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PCSCHelper;
import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.PrivateKeyObject;
import com.obveren.pkcs11helper.PublicKeyObject;
import com.obveren.pkcs11helper.ResultsFrame;
import com.obveren.pkcs11helper.WaitDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

/**
 * UI handlers run on the Swing event thread, while report generation runs on a worker thread that
 * reads the same fields (pcsc, bundle, results, report, passwordProtection, pk11h, session, se),
 * so those fields must be set before the worker starts and are read again in done().
 */
public class MainReport extends JFrame {

    /**
     * Assigned in the constructor only after the Log4j system properties are set, so nothing in
     * this class can log before that point.
     */
    static Logger log;
    /**
     * Names of every terminal from pcsc.terminals, in the order they are added to the combo box;
     * the constructor and actionReload compare only its first entry with the card readers.
     */
    ArrayList<String> readers = new ArrayList<>();
    /**
     * Names of the terminals returned by listReaders, treated as readers holding a card; a
     * position in this list is what pcsc.index stores, and it selects pcsc.cards and, when several
     * exist, the PKCS#11 session.
     */
    ArrayList<String> readersWithCard = new ArrayList<>();
    private PCSCHelper pcsc;
    private CeresCommand ceres;
    private ResultsFrame results;
    private PKCS11Helper pk11h;
    /**
     * Sessions returned by openSession during the card report; done() tries to close them whatever
     * the outcome of the run.
     */
    private ArrayList<Long> session;
    /**
     * Session handle used for listing objects, for login and for logout; -1 marks that no session
     * could be matched to the selected reader.
     */
    private long se = 0;
    /**
     * Loaded by jMenu1MouseClicked and actionButtonNext; the report methods read this field, so
     * they depend on actionButtonNext having loaded it first, while initComponents uses its own
     * local bundle.
     */
    ResourceBundle bundle;
    /**
     * Result text of the current worker run; null makes done() show the generic error text.
     */
    private String resultado;
    /**
     * Holds the typed PIN; after a successful PUK unblock it is replaced by the new PIN, so the
     * follow-up verification and C_Login use the new one.
     */
    private KeyStore.PasswordProtection passwordProtection;
    private KeyStore.PasswordProtection passwordProtectionPUK;
    /**
     * Output document for one run, created again by each doInBackground call and closed at its
     * end.
     */
    private Report report;

    /**
     * Creates new form MainReport
     */
    public MainReport() {
        // Components must exist before the listeners, filters and reader scan below refer to them.
        initComponents();

        // Both properties are set before the first LogManager call, because Log4j reads its
        // configuration file location when it first initializes.
        System.setProperty("logFilename", "SC Report");
        System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
        log = LogManager.getLogger(MainReport.class.getName());
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        //Custom init
        textAreaDesc.setLineWrap(true);//con true al llegar al borde ajusta el texto
        textAreaDesc.setWrapStyleWord(true);//salta a la siguiente linea si una palabra no cabe

        // results is still null at this point, and Swing centres a window on the screen when the
        // reference component is null.
        this.setLocationRelativeTo(results);
        this.setResizable(false);
        this.setIconImage(new ImageIcon(getClass().getResource("/Resources/chip.png")).getImage());

        // Next has only a mouse listener, so its work is started by the mouse listener and the key
        // listener below rather than by the default-button action.
        this.getRootPane().setDefaultButton(jButtonNext);

        // One listener serves the frame, the PIN and new-PIN fields and all three buttons: Enter
        // on Next or on either PIN field starts a report, Enter on Reload rescans, and Escape on
        // any of them or Enter on Cancel ends the program.
        KeyListener kl = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (((e.getSource() == jButtonNext) || (e.getSource() == jPasswordField1) || (e.getSource() == jPasswordField3)) && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    // Next stays disabled until a PIN or new PIN of at least 4 characters is
                    // entered, so Enter does nothing before then.
                    if (jButtonNext.isEnabled()) {
                        actionButtonNext();
                    }

                } else if (e.getSource() == jButtonReload && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    actionReload();

                } else if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getSource() == jButtonCancel && e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    // Every card in pcsc.cards is disconnected with reset before exit; a failure
                    // on one card is logged and the remaining cards are still processed.
                    pcsc.cards.stream().forEach((c) -> {
                        try {
                            c.disconnect(true);
                        } catch (CardException ex) {
                            log.error("Exception", ex);
                        }
                    });
                    setVisible(false);
                    dispose();
                    System.exit(0);
                }
            }
        };

        // The same listener is added to each component because key events go only to the focused
        // component.
        this.addKeyListener(kl);
        jPasswordField1.addKeyListener(kl);
        jPasswordField3.addKeyListener(kl);
        jButtonCancel.addKeyListener(kl);
        jButtonNext.addKeyListener(kl);
        jButtonReload.addKeyListener(kl);

        // PIN field filter: content is capped at 16 characters, and the unblock checkbox is
        // enabled once the PIN reaches 4 characters, but only for card types 1 and 2.
        PlainDocument document = (PlainDocument) jPasswordField1.getDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // The length is read before removal, so the test below uses the length after
                // removal: removing 2 of 5 characters leaves 3, which disables the checkbox.
                String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                if (text.length() > 0) {
                    super.remove(fb, offset, length);
                    if ((text.length() - length) < 4) {
                        jCheckBox1.setEnabled(false);
                    }
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // The limit counts the whole current content plus the new text; for example 14
                // characters plus a 3-character paste gives 17, and the paste is refused entirely
                // rather than cut short.
                String string = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
                if (string.length() <= 16) {
                    super.replace(fb, offset, length, text, attrs);
                    if (string.length() >= 4) {
                        // Reads cardType at pcsc.index, so this branch depends on pcsc.index
                        // holding a position set by a successful reader match.
                        if ((pcsc.cardType.get(pcsc.index) == 2) || (pcsc.cardType.get(pcsc.index) == 1)) {
                            jCheckBox1.setEnabled(true);
                        } else {
                            jCheckBox1.setEnabled(false);
                        }

                    } else {
                        jCheckBox1.setEnabled(false);
                    }
                }
            }
        }
        );

        // PUK field filter: up to 16 characters are allowed, and the new-PIN field and its label
        // are enabled only when exactly 16 are present.
        document = (PlainDocument) jPasswordField2.getDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                if (text.length() > 0) {
                    super.remove(fb, offset, length);
                    // Uses one less than the length before removal; since the content never
                    // exceeds 16, any deletion drops this below 16 (16 minus 1 gives 15) and
                    // disables the new-PIN field again.
                    if ((text.length() - 1) < 16) {
                        jPasswordField3.setEnabled(false);
                        jLabel3.setEnabled(false);
                    }
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String string = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
                if (string.length() <= 16) {
                    super.replace(fb, offset, length, text, attrs);
                    // Reaching 16 characters here is the only way the new-PIN field becomes
                    // enabled.
                    if (string.length() == 16) {
                        jPasswordField3.setEnabled(true);
                        jLabel3.setEnabled(true);
                    }
                }
            }
        }
        );

        // New-PIN field filter: Next is enabled only while this field holds 4 to 16 characters,
        // which lets an unblock request go ahead after jCheckBox1 has disabled Next.
        document = (PlainDocument) jPasswordField3.getDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                String text = fb.getDocument().getText(0, fb.getDocument().getLength());
                if (text.length() > 0) {
                    super.remove(fb, offset, length);
                    if ((text.length() - length) < 4) {
                        jButtonNext.setEnabled(false);
                    }
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String string = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
                if (string.length() <= 16) {
                    super.replace(fb, offset, length, text, attrs);
                    if (string.length() >= 4) {
                        jButtonNext.setEnabled(true);
                    } else {
                        jButtonNext.setEnabled(false);
                    }
                }
            }
        }
        );

        // The reader list is rebuilt each time the frame becomes visible, so the scan below runs
        // again when the window is first shown.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                actionReload();
            }
        }
        );

        pcsc = new PCSCHelper();
        // A null result is handled as no reader at all (index -2); otherwise the returned
        // terminals are recorded as readers holding a card.
        ArrayList<CardTerminal> slots = pcsc.listReaders((byte) 1);
        comboBoxReaders.removeAllItems();
        if (slots != null) {
            slots.stream().forEach((slot) -> {
                readersWithCard.add(slot.getName());
            });
            // pcsc.terminals supplies every terminal name, with or without a card, for the combo
            // box.
            pcsc.terminals.stream().forEach((slot) -> {
                readers.add(slot.getName());
            });
            if (!readers.isEmpty()) {
                readers.stream().forEach((item) -> {
                    comboBoxReaders.addItem(item);
                });

                jPasswordField1.setEnabled(false);
                jPasswordField1.setText("");
                // Only the first listed reader is compared, because the combo box starts with it
                // selected; a match enables the PIN field and stores the card and its basic
                // channel for later commands.
                for (int i = 0; i < readersWithCard.size(); i++) {
                    if (readers.get(0).equals(readersWithCard.get(i))) {
                        jPasswordField1.setEnabled(true);
                        pcsc.index = i;
                        pcsc.card = pcsc.cards.get(i);
                        // The channel kept here belongs to the card at pcsc.index, so it must be
                        // reassigned whenever the index changes, as the combo listener and
                        // actionReload do.
                        pcsc.channel = pcsc.card.getBasicChannel();
                    }
                }
            }

            // Changing the reader resets the index to -1 and clears the PIN first, so a reader
            // without a card leaves index -1, which doInBackground treats as no card inserted.
            comboBoxReaders.addActionListener((ActionEvent evt) -> {
                jPasswordField1.setEnabled(false);
                jPasswordField1.setText("");
                pcsc.index = -1;
                if (comboBoxReaders.getSelectedItem() != null) {
                    for (int i = 0; i < readersWithCard.size(); i++) {
                        if (comboBoxReaders.getSelectedItem().toString().equals(readersWithCard.get(i))) {
                            jPasswordField1.setEnabled(true);
                            pcsc.index = i;
                            pcsc.card = pcsc.cards.get(i);
                            pcsc.channel = pcsc.card.getBasicChannel();
                        }
                    }
                }
            });
            // ceres is built only when readers were found; in the -2 case it stays unassigned, and
            // that case never reaches the card report.
            ceres = new CeresCommand(pcsc);
        } else {

            // -2 tells doInBackground that no reader exists, so only the system report can be
            // offered.
            pcsc.index = -2;
            jPasswordField1.setEnabled(false);
            jPasswordField1.setText("");
        }
    }

    /**
     * Initializes the form components.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labelFNMT = new JLabel();
        scrollPaneDesc = new JScrollPane();
        textAreaDesc = new JTextArea();
        jPanel2 = new JPanel();
        comboBoxReaders = new JComboBox<>();
        jLabel1 = new JLabel();
        jPasswordField1 = new JPasswordField();
        jButtonReload = new JButton();
        jLabel2 = new JLabel();
        jPasswordField2 = new JPasswordField();
        jCheckBox1 = new JCheckBox();
        jLabel3 = new JLabel();
        jPasswordField3 = new JPasswordField();
        jCheckBox2 = new JCheckBox();
        jSeparator1 = new JSeparator();
        jSeparator2 = new JSeparator();
        jButtonCancel = new JButton();
        jButtonNext = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();

        // Closing the window ends the JVM.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Smart Card Report");
        setResizable(false);

        labelFNMT.setFont(new Font("SansSerif", 1, 12)); // NOI18N
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); // NOI18N
        labelFNMT.setText(bundle.getString("MainOrdenar.labelFNMT.text_1")); // NOI18N
        labelFNMT.setFocusable(false);

        scrollPaneDesc.setBorder(null);
        scrollPaneDesc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setFocusable(false);

        textAreaDesc.setEditable(false);
        textAreaDesc.setBackground(new Color(240, 240, 240));
        textAreaDesc.setColumns(20);
        textAreaDesc.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        textAreaDesc.setRows(5);
        textAreaDesc.setText(bundle.getString("MainOrdenar.textAreaDesc.text_1")); // NOI18N
        textAreaDesc.setAutoscrolls(false);
        textAreaDesc.setBorder(null);
        textAreaDesc.setCaretColor(new Color(204, 204, 204));
        textAreaDesc.setFocusable(false);
        scrollPaneDesc.setViewportView(textAreaDesc);

        jPanel2.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("MainOrdenar.jPanel2.border.title_1"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", 0, 11))); // NOI18N
        jPanel2.setToolTipText(bundle.getString("MainOrdenar.jPanel2.toolTipText_1")); // NOI18N
        jPanel2.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jPanel2.setPreferredSize(new Dimension(459, 163));

        comboBoxReaders.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        // These placeholder items are removed by the constructor's reader scan before the window
        // is shown.
        comboBoxReaders.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        jLabel1.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jLabel1.setText("Introduzca Código PIN");

        jButtonReload.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        jButtonReload.setText("Reload");
        // Buttons respond to mouse clicks rather than action events, so keyboard use is handled
        // only by the shared key listener in the constructor.
        jButtonReload.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButtonReloadMouseClicked(evt);
            }
        });

        jLabel2.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jLabel2.setText("Código PUK");
        // The PUK label and field start disabled and are enabled by jCheckBox1StateChanged.
        jLabel2.setEnabled(false);

        jPasswordField2.setEnabled(false);

        jCheckBox1.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jCheckBox1.setText("Si está bloqueado, desbloquear PIN con el PUK.");
        // Enabled by the PIN field filter once 4 characters are typed on a card of type 1 or 2.
        jCheckBox1.setEnabled(false);
        jCheckBox1.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                jCheckBox1StateChanged(evt);
            }
        });

        jLabel3.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jLabel3.setText("Nuevo código PIN");
        jLabel3.setEnabled(false);

        // Enabled by the PUK filter when the PUK reaches 16 characters.
        jPasswordField3.setEnabled(false);

        jCheckBox2.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        jCheckBox2.setText("Mostrar PUK");
        jCheckBox2.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Enabled together with the PUK field when the unblock checkbox is selected.
        jCheckBox2.setEnabled(false);
        jCheckBox2.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                jCheckBox2StateChanged(evt);
            }
        });

        // The panel stacks, top to bottom, the reader row with Reload, the PIN row, the unblock
        // checkbox, the PUK row with its show checkbox, and the new-PIN row.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addGap(69, 69, 69).addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false).addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                    .addComponent(jLabel2).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPasswordField2, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
            ).addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel3).addGap(18, 18, 18).addComponent(jPasswordField3, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)))
                    .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jCheckBox2).addContainerGap(38, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup().addComponent(comboBoxReaders, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED).addComponent(jButtonReload))
                    .addGroup(jPanel2Layout.createSequentialGroup().addGroup(
                        jPanel2Layout.createParallelGroup(Alignment.LEADING).addComponent(jCheckBox1).addGroup(jPanel2Layout.createSequentialGroup().addComponent(jLabel1).addGap(18, 18, 18).addComponent(jPasswordField1, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE))
                    )
                    .addGap(0, 0, Short.MAX_VALUE))
                    ).addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap().addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE).addComponent(comboBoxReaders, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jButtonReload)).addGap(18, 18, 18).addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel1).addComponent(jPasswordField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addComponent(jCheckBox1).addPreferredGap(ComponentPlacement.RELATED, 2, Short.MAX_VALUE).addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel2).addComponent(jPasswordField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jCheckBox2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel3).addComponent(jPasswordField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap())
        );

        jButtonCancel.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        jButtonCancel.setText("Cancelar");
        jButtonCancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButtonCancelMouseClicked(evt);
            }
        });

        jButtonNext.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        jButtonNext.setText("Siguiente");
        jButtonNext.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButtonNextMouseClicked(evt);
            }
        });

        jMenuBar1.setBorder(null);
        jMenuBar1.setFocusable(false);

        jMenu1.setText(ResourceBundle.getBundle("com/obveren/Bundle").getString("MainFrame.jMenu1.text")); // NOI18N
        jMenu1.setFocusable(false);
        jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
        jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
        jMenu1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jMenu1MouseClicked(evt);
            }
        });
        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING).addComponent(jSeparator1, Alignment.TRAILING).addComponent(jSeparator2).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonNext).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jButtonCancel))
                    .addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE).addComponent(scrollPaneDesc, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE).addComponent(labelFNMT, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)).addGap(0, 0, Short.MAX_VALUE))).addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(labelFNMT).addPreferredGap(ComponentPlacement.RELATED).addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 6, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(scrollPaneDesc, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(jButtonCancel).addComponent(jButtonNext)).addGap(9, 9, 9))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox comboBoxReaders;
    private JButton jButtonCancel;
    private JButton jButtonNext;
    private JButton jButtonReload;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JPanel jPanel2;
    private JPasswordField jPasswordField1;
    private JPasswordField jPasswordField2;
    private JPasswordField jPasswordField3;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel labelFNMT;
    private JScrollPane scrollPaneDesc;
    private JTextArea textAreaDesc;
    // End of variables declaration//GEN-END:variables

    private void jMenu1MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jMenu1MouseClicked
        // Shows an about message: the application name from the bundle, then a fixed version
        // string on a new line.
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        JOptionPane.showMessageDialog(this, bundle.getString("MainCertsUpdate.app") + "\n1.1.0.1", null, JOptionPane.INFORMATION_MESSAGE, null);
    }//GEN-LAST:event_jMenu1MouseClicked

    /**
     * Same shutdown as Escape in the key listener: disconnect every card with reset, hide and
     * dispose the frame, then exit the JVM.
     */
    private void jButtonCancelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButtonCancelMouseClicked
        pcsc.cards.stream().forEach((c) -> {
            try {
                c.disconnect(true);
            } catch (CardException ex) {
                log.error("Exception", ex);

            }
        });
        setVisible(false);
        dispose();
        System.exit(0);
    }//GEN-LAST:event_jButtonCancelMouseClicked

    /**
     * Writes the header, table of contents and system and card-family sections to report. It
     * replaces results with a new ResultsFrame and hides the main window, so every later label and
     * text update, including those in done(), goes to this new frame. Requires bundle and report
     * to be set beforehand by actionButtonNext and doInBackground.
     */
    private void generarInformeSistema() {
        log.debug("INICIO generarInformeSistema");

        results = new ResultsFrame(this,
                bundle.getString("ResultsFrame.opProcess"),
                bundle.getString("ResultsFrame.processing"),
                false);
        results.setVisible(true);
        setVisible(false);

        Calendar calendar = new GregorianCalendar();
        // The header carries a fixed version string and the current local time in Date.toString
        // form.
        report.insertHeader("SC_Report", "1.2.0.0", calendar.getTime().toString());

        try {
            // The larger table-of-contents value is used when a card is selected (index neither -1
            // nor -2), the only case in which generarInformeTarjeta adds its sections afterwards.
            if ((this.pcsc.index != -1) && (this.pcsc.index != -2)) {
                report.createTOC(18);
            } else {
                report.createTOC(14);
            }

            /**
             * ******************* SYSTEM INFO ************************
             */
            log.debug("Dump System Info");
            // The sections run in a fixed order; an exception in one is logged here and skips the
            // sections after it.
            System_info system = new System_info(this.pcsc.terminals);
            system.dump_info(report);

            /**
             * ******************* DNIe CARD INFO ************************
             */
            log.debug("Dump DNIe Info");
            DNIe_info dnie = new DNIe_info();
            dnie.dump_info(report);

            /**
             * ******************* FNMT CARD INFO ************************
             */
            log.debug("Dump FNMT Info");
            FNMT_info fnmt = new FNMT_info();
            fnmt.dump_info(report);

            /**
             * ******************* TIF CARD INFO ************************
             */
            log.debug("Dump TIF Info");
            TIF_info tif = new TIF_info();
            tif.dump_info(report);

        } catch (Exception ex) {
            log.error("Exception: ", ex);
        }
        log.debug("FIN generarInformeSistema");
    }

    /**
     * Maps ATR bytes to a card-family and version name, with the byte positions chosen by cardType
     * at pcsc.index: types 3 and 4 read bytes 15 and 16, and other types read 16 and 17 for a
     * 21-byte ATR and 15 and 16 otherwise. Returns null when no pattern matches. The ATR must be
     * long enough for these positions, otherwise an ArrayIndexOutOfBoundsException reaches the
     * caller's catch.
     */
    private String genericName(byte[] atr) {
        if (pcsc.cardType.get(pcsc.index) == 3) {
            if ((atr[15] == 1) && (atr[16] == 20)) {
                return "TIF v_1.0";
            } else if ((atr[15] == 2) && (atr[16] == 0)) {
                return "TIF v_2.0";
            }

        } else if (pcsc.cardType.get(pcsc.index) == 4) {
            if ((atr[15] == 1) && (atr[16] == 19)) {
                return "DNIe v_1.0";
            } else if ((atr[15] == 3) && (atr[16] == 17)) {
                return "DNIe v_2.0";
            } else if ((atr[15] == 4) && ((atr[16] == 0) || (atr[16] == 16))) {
                return "DNIe v_3.0";
            }

        } else {
            if (atr.length == 21) {
                if ((atr[16] == 1) && (atr[17] == 1)) {
                    return "CERES v_1.01";
                } else if ((atr[16] == 1) && (atr[17] == 2)) {
                    return "CERES v_1.02";
                }
            } else {
                //CERES
                if ((atr[15] == 2) && (atr[16] == 1)) {
                    return "CERES v_2.01";
                } else if ((atr[15] == 2) && (atr[16] == 2)) {
                    return "CERES v_2.02";
                } else if (atr[15] == 3) {
                    // Masking with 0xff keeps the byte unsigned before hex formatting: byte 16
                    // equal to 0x15 gives the suffix 3.15, and 0x9A gives 3.9a rather than a
                    // negative value.
                    return "CERES v_3." + String.format("%02x", atr[16] & 0xff);
                } else if ((atr[15] == 4) && (atr[16] == (byte) 0x30)) {
                    //TC-FNMT
                    return "TC-FNMT v_4.30";
                } else if (atr[15] == 5) {
                    return "TC-FNMT v_5." + String.format("%02x", atr[16] & 0xff);
                }
            }
        }
        return null;
    }

    /**
     * Updates only the parts whose argument is non-null, so callers pass null to leave the text
     * area or a label unchanged.
     */
    private void setTexts(String desc, String tabSys, String lab) {
        if (desc != null) {
            results.setTextArea(desc, 1);
        }
        if (tabSys != null) {
            this.results.setTextLabel1(tabSys);
        }
        if (lab != null) {
            this.results.setTextLabel3(lab);
        }
    }

    /**
     * Appends the card sections to report: ATR details, events, PIN check with optional PUK
     * unblock, serial number, PKCS#15 file dumps and PKCS#11 objects. Returns the text for the
     * results window: a PIN warning, the finished message, a bundle error message, or null when an
     * exception is caught. The pin flag is cleared when verification fails, which later skips
     * C_Login.
     */
    private String generarInformeTarjeta(boolean pin) {
        String errorPIN = null;
        log.debug("INICIO generarInformeTarjeta");
        try {
            report.insertTitle1("Información sobre tarjeta");

            report.insertTitle2("Información genérica de tarjeta");

            log.debug("getATR()");
            // The ATR comes from the card at pcsc.index, so the index must be a valid position;
            // doInBackground calls this method only when it is neither -1 nor -2.
            byte atr[] = this.pcsc.cards.get(this.pcsc.index).getATR().getBytes();
            report.insertTitle3("ATR");
            report.insertHexDump(atr, 16);

            report.insertTitle3("Nombre genérico");
            report.insertParagraph(genericName(atr));

            report.insertTitle3("Fase de vida");
            // The life-cycle byte is the third from the end of the ATR; only 0x03 and 0x0f get a
            // description, and other values are printed as bare hex.
            byte fase = atr[atr.length - 3];
            if (fase == 0x03) {
                report.insertParagraph(Integer.toHexString(fase) + " - Fase de usuario");
                report.insertParagraph("La tarjeta esta en fase de USUARIO, preparada para uso.");
            } else if (fase == 0x0f) {
                report.insertParagraph(Integer.toHexString(fase) + " - Fase final");
            } else {
                report.insertParagraph(Integer.toHexString(fase));
            }

            report.insertTitle3("Bytes de estado");
            // The last two ATR bytes are joined big-endian: 0x90 and 0x00 give (0x90<<8)|0x00 =
            // 0x9000, printed as 9000; masking each byte with 0xff stops sign extension from
            // filling the high bits.
            report.insertParagraph(Integer.toHexString((((atr[atr.length - 2] & 0xff) << 8) | (atr[atr.length - 1] & 0xff))));

            report.insertTitle3("Eventos");
            // The card is connected before the first command sent through ceres; reading the ATR
            // above needed only the card object.
            this.pcsc.conectar();
            log.debug("leerEventos()");
            report.insertHexDump(this.ceres.leerEventos(), 8);

            report.insertTitle3("Código PIN");
            boolean error_pin = false;
            if (pin) {
                log.debug("verifyPIN()");
                short PINRET = this.ceres.verifyPIN(passwordProtection, atr[15]);
                // Status 0x9000 counts as success; 0x6883 and 0x6983 mean a blocked PIN, the only
                // case that sets error_pin and so allows the PUK unblock below; any other status
                // counts as a wrong PIN.
                if (PINRET != (short) 0x9000) {
                    if ((PINRET == (short) 0x6883) || (PINRET == (short) 0x6983)) {
                        //la clave está bloqueada, introducir el puk
                        report.insertParagraph("PIN bloqueado");
                        errorPIN = "PIN bloqueado, no se mostrará toda la información de la tarjeta.";
                        pin = false;
                        error_pin = true;
                    } else {
                        report.insertParagraph("PIN incorrecto");
                        errorPIN = "PIN incorrecto, no se mostrará toda la información de la tarjeta.";
                        pin = false;
                    }
                } else {
                    report.insertParagraph("PIN correcto");
                }
            } else {
                errorPIN = "PIN no introducido, no se mostrará toda la información de la tarjeta.";
            }

            log.debug("verifyInCryptoDF()");
            // The remaining-tries count is the low nibble of the status, listed case by case for
            // the 0x63Cx and 0x62Cx families; for example 0x63C2 reports 2, and any other status
            // is reported as a verification error.
            short pin_status = this.ceres.verifyInCryptoDF(atr[15]);
            switch (pin_status) {
                case (short) 0x63C0:
                    report.insertParagraph("Intentos disponibles: 0");
                    break;
                case (short) 0x63C1:
                    report.insertParagraph("Intentos disponibles: 1");
                    break;
                case (short) 0x63C2:
                    report.insertParagraph("Intentos disponibles: 2");
                    break;
                case (short) 0x63C3:
                    report.insertParagraph("Intentos disponibles: 3");
                    break;
                case (short) 0x62C0:
                    report.insertParagraph("Intentos disponibles: 0");
                    break;
                case (short) 0x62C1:
                    report.insertParagraph("Intentos disponibles: 1");
                    break;
                case (short) 0x62C2:
                    report.insertParagraph("Intentos disponibles: 2");
                    break;
                case (short) 0x62C3:
                    report.insertParagraph("Intentos disponibles: 3");
                    break;
                default:
                    report.insertParagraph("Intentos disponibles:\tError al verificar el PIN");
            }

            // Unblocking runs only when the PIN was found blocked and the user ticked the enabled
            // checkbox; the PUK and the new PIN are read from their fields at this point.
            if (error_pin && jCheckBox1.isEnabled() && jCheckBox1.isSelected()) {
                //activado el desbloqueo del pin y el bloqueo previo de este
                this.passwordProtectionPUK = new KeyStore.PasswordProtection(jPasswordField2.getPassword());
                this.passwordProtection = new KeyStore.PasswordProtection(jPasswordField3.getPassword());

                report.insertTitle3("Código PUK");
                log.debug("verifyPUK()");
                // The new PIN replaces passwordProtection before verifyPUK, so after success it
                // already holds the PIN that the follow-up verifyPIN and the later C_Login use.
                short PINRET = this.ceres.verifyPUK(passwordProtectionPUK, passwordProtection, atr[15]);

                if (PINRET == (short) 0x9000) {
                    report.insertParagraph("Código PUK correcto. PIN actualizado.");
                    report.insertParagraph("Tarjeta DESBLOQUEADA.");
                    this.ceres.verifyPIN(passwordProtection, atr[15]);
                    pin = true;
                    errorPIN = null;
                } else if (PINRET == (short) 0x6983) {
                    report.insertParagraph("PUK bloqueado");
                } else if ((PINRET & 0xFF00) == (short) 0x6300) {
                    report.insertParagraph("PUK incorrecto");
                    report.insertParagraph("Intentos disponibles: " + (PINRET & 0x000F));
                } else {
                    report.insertParagraph("Error al verificar el PUK");
                }
            }

            // This raw command is sent directly through pcsc rather than ceres, and its response
            // bytes are dumped as the serial number.
            byte[] GET_SERIAL_NUMBER = new byte[]{(byte) 0x90, (byte) 0xB8, 0x00, 0x00, 0x07};
            log.debug("sendAPDU_Get nunmero de serie");
            byte[] serie = pcsc.sendAPDU_Get(GET_SERIAL_NUMBER);

            report.insertTitle3("Número de serie de la tarjeta");
            report.insertHexDump(serie, 8);

            report.insertTitle2("Estructura PKCS15");
            report.insertTitle3("PKCS#15: Lectura del CDF (6004)");

            // The same select command is sent again before each PKCS#15 read so every read starts
            // from the same file; when the select does not return 0x9000 the read is skipped and
            // the section gets only its title.
            byte[] SELECT_MF = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};
            log.debug("sendAPDU selectMF");
            short sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x6004");
                byte[] content = this.ceres.readPKCS15File((short) 0x6004);
                // A null read is shown as a zero-filled 128-byte dump so the section still has
                // content; the AODF, token-info and EFUS sections use 50 bytes instead.
                if (content == null) {
                    byte[] cdf_file = new byte[128];
                    report.insertHexDump(cdf_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del PuKDF (6002)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x6002");
                byte[] content = this.ceres.readPKCS15File((short) 0x6002);
                if (content == null) {
                    byte[] pukdf_file = new byte[128];
                    report.insertHexDump(pukdf_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del PrKDF (6001)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x6001");
                byte[] content = this.ceres.readPKCS15File((short) 0x6001);
                if (content == null) {
                    byte[] prkdf_file = new byte[128];
                    report.insertHexDump(prkdf_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del DoDF (6005)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x6005");
                byte[] content = this.ceres.readPKCS15File((short) 0x6005);
                if (content == null) {
                    byte[] dodf_file = new byte[128];
                    report.insertHexDump(dodf_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del AODF (6000)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x6000");
                byte[] content = this.ceres.readPKCS15File((short) 0x6000);
                if (content == null) {
                    byte[] aodf_file = new byte[50];
                    report.insertHexDump(aodf_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del Token Info (5032)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x5032");
                byte[] content = this.ceres.readPKCS15File((short) 0x5032);
                if (content == null) {
                    byte[] ti_file = new byte[50];
                    report.insertHexDump(ti_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle3("PKCS#15: Lectura del ODF (5031)");
            log.debug("LoadDF 0x5031");
            // The ODF is loaded through LoadDF without a select before it, unlike the other files.
            byte[] content = this.ceres.LoadDF((short) 0x5031);
            if (content == null) {
                byte[] odf_file = new byte[128];
                report.insertHexDump(odf_file, 16);
            } else {
                report.insertHexDump(content, 16);
            }

            report.insertTitle3("PKCS#15: Lectura del EFUS (5033)");
            log.debug("sendAPDU selectMF");
            sw = this.pcsc.sendAPDU(SELECT_MF, true);
            if (sw == (short) (0x9000)) {
                log.debug("readPKCS15File 0x5033");
                content = this.ceres.readPKCS15File((short) 0x5033);
                if (content == null) {
                    byte[] efus_file = new byte[50];
                    report.insertHexDump(efus_file, 16);
                } else {
                    report.insertHexDump(content, 16);
                }
            }

            report.insertTitle2("Objetos PKCS11");
            // The PKCS#11 helper is chosen by the current card type; a null helper leads to the
            // errorLibrary message.
            pk11h = PKCS11Helper.initHelper(pcsc.currentCardType);
            if (pk11h != null) {
                // getP11Instance results 1 and 2 return the generic error and 3 the VM error, each
                // leaving both labels at noOperation; any other result continues.
                int res = pk11h.getP11Instance();
                if ((res == 1) || (res == 2)) {
                    setTexts(null,
                            bundle.getString("ResultsFrame.noOperation"),
                            bundle.getString("ResultsFrame.noOperation"));
                    log.debug("FIN generarInformeTarjeta error");
                    return bundle.getString("ResultsFrame.error");
                }

                if (res == 3) {
                    setTexts(null,
                            bundle.getString("ResultsFrame.noOperation"),
                            bundle.getString("ResultsFrame.noOperation"));
                    log.debug("FIN generarInformeTarjeta errorVM");
                    return bundle.getString("ResultsFrame.errorVM");
                }

                // A serial read-write session is requested; a null or empty list is reported as no
                // card.
                session = pk11h.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION, (byte) 1);
                if ((session != null) && (!session.isEmpty())) {
                    // With several sessions, the one at pcsc.index is used, so the list is
                    // expected in the same order as readersWithCard, and index -1 gives se = -1
                    // and the cancel message; a single session is used whatever the index.
                    if (session.size() > 1) {
                        if (pcsc.index != -1) {
                            se = session.get(pcsc.index);
                        } else {
                            se = -1;
                        }
                    } else {
                        se = session.get(0);
                    }

                    if (se != -1) {

                        /*
                         * ******************* CERTIFICADOS ************************
                         */
                        report.insertTitle3("PKCS#11: Objetos certificado");
                        // Certificates are listed before any login, so they appear in the report
                        // even without a PIN.
                        ArrayList<CertificateObject> certificados = pk11h.getCertificateObject(se);
                        if (certificados.isEmpty()) {
                            report.insertParagraph("No hay información");
                        }
                        for (int i = 0; i < certificados.size(); i++) {
                            report.insertTitle4("Certificado " + (i + 1));
                            report.insertText("CKA_LABEL");
                            report.insertParagraph(certificados.get(i).label);
                            report.insertText("CKA_ID");
                            report.insertHexDump(certificados.get(i).id, 16);
                            report.insertText("CKA_SERIAL_NUMBER");
                            report.insertHexDump(certificados.get(i).serialNumber, 16);
                            report.insertText("CKA_SUBJECT");
                            report.insertHexDump(certificados.get(i).subject, 16);
                            report.insertText("CKA_ISSUER");
                            report.insertHexDump(certificados.get(i).issuer, 16);
                            report.insertText("CKA_VALUE");
                            report.insertHexDump(certificados.get(i).value, 16);
                        }

                        /*
                         * ******************* PUBLICAS ************************
                         */
                        report.insertTitle3("PKCS#11: Objetos clave pública");
                        // Login happens only when a PIN was verified or set through the PUK; a
                        // login failure is logged and the listing goes on with the same session.
                        if (pin) {
                            try {
                                log.debug("C_Login");
                                pk11h.p11.C_Login(se, CKU_USER, passwordProtection.getPassword());
                            } catch (PKCS11Exception ex) {
                                log.error("Exception", ex);
                            }
                        }
                        ArrayList<PublicKeyObject> publics = pk11h.getPublicKeyObject(se);
                        if (publics.isEmpty()) {
                            report.insertParagraph("No hay información");
                        }
                        for (int i = 0; i < publics.size(); i++) {
                            report.insertTitle4("Clave pública " + (i + 1));
                            report.insertText("CKA_LABEL \n");
                            report.insertParagraph(publics.get(i).label);
                            report.insertText("CKA_ID \n");
                            report.insertHexDump(publics.get(i).id, 16);
                            report.insertText("CKA_MODULUS_BITS \t");
                            report.insertParagraph(Long.toString(publics.get(i).modulus_bits));
                            report.insertText("CKA_MODULUS \n");
                            report.insertHexDump(publics.get(i).modulus, 16);
                            report.insertText("CKA_SUBJECT \n");
                            report.insertHexDump(publics.get(i).subject, 16);
                            report.insertText("CKA_ENCRYPT \t");
                            report.insertParagraph(Boolean.toString(publics.get(i).encrypt));
                            report.insertText("CKA_VERIFY \t");
                            report.insertParagraph(Boolean.toString(publics.get(i).verify));
                            report.insertText("CKA_VERIFY_RECOVER \t");
                            report.insertParagraph(Boolean.toString(publics.get(i).verify_recover));
                            report.insertText("CKA_WRAP \t");
                            report.insertParagraph(Boolean.toString(publics.get(i).wrap));
                        }

                        /*
                         * ******************* PRIVADAS ************************
                         */
                        report.insertTitle3("PKCS#11: Objetos clave privada");
                        // Private keys are read after the login attempt above, with the same
                        // session state as the public-key listing.
                        ArrayList<PrivateKeyObject> privates = pk11h.getPrivateKeyObject(se);
                        if (privates.isEmpty()) {
                            report.insertParagraph("No hay información");
                        }
                        for (int i = 0; i < privates.size(); i++) {
                            report.insertTitle4("Clave privada " + (i + 1));
                            report.insertText("CKA_LABEL \n");
                            report.insertParagraph(privates.get(i).label);
                            report.insertText("CKA_ID \n");
                            report.insertHexDump(privates.get(i).id, 16);
                            report.insertText("CKA_MODULUS \t");
                            report.insertHexDump(privates.get(i).modulus, 16);
                            report.insertText("CKA_SUBJECT \n");
                            report.insertHexDump(privates.get(i).subject, 16);
                            report.insertText("CKA_SENSITIVE \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).sensitive));
                            report.insertText("CKA_DECRYPT \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).decrypt));
                            report.insertText("CKA_SIGN \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).sign));
                            report.insertText("CKA_SIGN_RECOVER \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).sign_recover));
                            report.insertText("CKA_UNWRAP \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).unwrap));
                            report.insertText("CKA_EXTRACTABLE \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).extractable));
                            report.insertText("CKA_ALWAYS_SENSITIVE \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).always_sensitive));
                            report.insertText("CKA_NEVER_EXTRACTABLE \t");
                            report.insertParagraph(Boolean.toString(privates.get(i).never_extractable));
                        }

                        /*
                         * ******************* DATOS ************************
                         */
                        report.insertTitle3("PKCS#11: Objetos datos");
                        ArrayList<DataObject> datas = pk11h.getDataObject(se);
                        if (datas.isEmpty()) {
                            report.insertParagraph("No hay información");
                        }
                        for (int i = 0; i < datas.size(); i++) {
                            report.insertTitle4("Objeto " + (i + 1));
                            report.insertText("CKA_LABEL \n");
                            report.insertParagraph(datas.get(i).label);
                            report.insertText("CKA_APPLICATION \n");
                            report.insertParagraph(datas.get(i).application);
                            report.insertText("CKA_VALUE \n");
                            report.insertHexDump(datas.get(i).value, 16);
                        }

                        // Success labels go to the results frame created by generarInformeSistema;
                        // the returned text is the PIN warning when one was recorded, otherwise
                        // the finished message.
                        results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                        results.setTextLabel3(bundle.getString("ResultsFrame.completlyUpdate"));
                        log.debug("FIN generarInformeTarjeta finishedOperation");
                        if (errorPIN != null) {
                            return errorPIN;
                        } else {
                            return bundle.getString("ResultsFrame.finishedOperation");
                        }
                    } else {
                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                        log.debug("FIN generarInformeTarjeta cancel");
                        return bundle.getString("ResultsFrame.cancel");
                    }

                } else { //En "session" se guarda el PCKS#11 slot table
                    results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                    results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                    log.debug("FIN generarInformeTarjeta noCard");
                    return bundle.getString("ResultsFrame.noCard");
                }
            } else {
                results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                log.debug("FIN generarInformeTarjeta errorLibrary");
                return bundle.getString("ResultsFrame.errorLibrary");
            }
        } catch (Exception e) {
            // Any exception ends the card section and is logged, and the method then returns null,
            // which done() shows as the generic error.
            log.error("Exception", e);
            log.debug("FIN generarInformeTarjeta");
        }
        return null;
    }

    /**
     * Starts one report run. A new results frame is created here, and on the event thread a modal
     * WaitDialog owned by it; the worker is started before the dialog is shown, because setVisible
     * on a modal dialog blocks until done() disposes it.
     */
    private void actionButtonNext() {
        bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        results = new ResultsFrame(this,
                bundle.getString("ResultsFrame.opProcess"),
                bundle.getString("ResultsFrame.processing"),
                false);

        EventQueue.invokeLater(() -> {
            final WaitDialog dialog = new WaitDialog(results, true);
            SwingWorker worker = new SwingWorker<String, Void>() {
                @Override
                protected void done() {
                    dialog.dispose();
                    try {
                        // get() returns resultado: a non-null text is shown and back is cleared,
                        // while null shows the generic error and leaves back set, and back is
                        // passed to setEnableButton.
                        String texto = get();
                        boolean back = true;
                        if (texto != null) {
                            back = false;
                            results.setTextArea(texto, 1);
                        } else {
                            results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                        }
                        results.setEnableButton(true, back);

                        // Logout and session close are attempted separately with failures ignored,
                        // so a failure in one does not stop the other or the reader disconnect.
                        if ((pk11h != null) && (pk11h.p11 != null)) {
                            try {
                                pk11h.p11.C_Logout(se);
                            } catch (Exception e) {
                            }
                            try {
                                pk11h.closeSession(session);
                            } catch (Exception e) {
                            }
                        }
                        if (pcsc != null) {
                            pcsc.disconnect();
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // An interrupted or failed worker shows the generic error and calls
                        // setEnableButton with back set.
                        results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                        results.setEnableButton(true, true);
                    }
                }

                @Override
                protected String doInBackground() throws Exception {
                    // Reset at the start of each run so that a refused dialog below leaves null
                    // for done().
                    resultado = null;
                    try {
                        // A FileNotFoundException when creating the report ends the run with null
                        // after the user is told that the output file is in use.
                        report = new Report("SC_Report");
                    } catch (FileNotFoundException e) {
                        JOptionPane.showMessageDialog(null, "El archivo SC_Report.pdf está siendo usado.\n"
                                + "Tiene que cerrar el archivo para poder continuar.", "", JOptionPane.ERROR_MESSAGE);
                        return resultado;
                    }
                    // With no card or no reader the user may still choose a system-only report;
                    // choosing no leaves resultado null, which done() shows as an error.
                    if (pcsc.index == -1) { //no hay tarjeta insertada
                        int reply = JOptionPane.showConfirmDialog(null, "No hay tarjeta insertada en el lector seleccionado, ¿Desea continuar y generar el informe?", null, JOptionPane.YES_NO_OPTION);
                        if (reply == JOptionPane.YES_OPTION) {
                            generarInformeSistema();
                            results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                            results.setTextLabel3(bundle.getString("ResultsFrame.completlyUpdate"));
                            resultado = bundle.getString("ResultsFrame.finishedOperation");
                        }
                    } else if (pcsc.index == -2) { //no hay lectores
                        int reply = JOptionPane.showConfirmDialog(null, "No existe lector conectado al equipo, ¿Desea continuar y generar el informe?", null, JOptionPane.YES_NO_OPTION);
                        if (reply == JOptionPane.YES_OPTION) {
                            generarInformeSistema();
                            results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                            results.setTextLabel3(bundle.getString("ResultsFrame.completlyUpdate"));
                            resultado = bundle.getString("ResultsFrame.finishedOperation");
                        }
                    } else {
                        boolean pin = true;
                        // A non-empty PIN starts the full report at once; an empty one asks first
                        // and then runs the card report with pin false, so no verification or
                        // login takes place.
                        if ((jPasswordField1.getPassword() != null) && (jPasswordField1.getPassword().length != 0)) {
                            passwordProtection = new KeyStore.PasswordProtection(jPasswordField1.getPassword());
                            generarInformeSistema();
                            resultado = generarInformeTarjeta(pin);
                        } else { //no se ha introducido el PIN de tarjeta
                            pin = false;
                            int reply = JOptionPane.showConfirmDialog(null, "No ha introducido el PIN de la tarjeta, ¿Desea continuar y generar el informe?", null, JOptionPane.YES_NO_OPTION);
                            if (reply == JOptionPane.YES_OPTION) {
                                generarInformeSistema();
                                resultado = generarInformeTarjeta(pin);
                            }

                        }
                    }
                    // closeDocument runs for every branch that reaches this point, including a
                    // card report that returned an error message.
                    report.closeDocument();
                    return resultado;
                }
            };
            worker.execute();
            dialog.setVisible(true);
        });
    }

    private void jButtonNextMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButtonNextMouseClicked
        log.debug("jButtonNextMouseClicked");
        // A report starts only while Next is enabled, the same check the key listener makes.
        if (jButtonNext.isEnabled()) {
            actionButtonNext();
        }
    }//GEN-LAST:event_jButtonNextMouseClicked

    /**
     * Rebuilds both reader lists and the combo box and resets the unblock controls, then compares
     * the first reader with the card readers as the constructor does. pcsc.index starts at -1, so
     * it stays -1 when the first reader has no card, and becomes -2 when listReaders returns null.
     */
    private void actionReload() {
        pcsc.index = -1;
        ArrayList<CardTerminal> slots = pcsc.listReaders((byte) 1);
        comboBoxReaders.removeAllItems();
        readers.clear();
        readersWithCard.clear();

        // Clears any pending unblock request so a new card starts with the PUK path off and its
        // fields empty.
        jCheckBox1.setSelected(false);
        jCheckBox1.setEnabled(false);
        jPasswordField2.setEnabled(false);
        jPasswordField2.setText("");
        jCheckBox2.setEnabled(false);
        jCheckBox2.setEnabled(false);
        jPasswordField3.setEnabled(false);
        jPasswordField3.setText("");
        jLabel2.setEnabled(false);
        jLabel3.setEnabled(false);

        if (slots != null) {
            slots.stream().forEach((slot) -> {
                readersWithCard.add(slot.getName());
            });
            pcsc.terminals.stream().forEach((slot) -> {
                readers.add(slot.getName());
            });
            if (!readers.isEmpty()) {
                readers.stream().forEach((item) -> {
                    comboBoxReaders.addItem(item);
                });
                jPasswordField1.setEnabled(false);
                jPasswordField1.setText("");
                for (int i = 0; i < readersWithCard.size(); i++) {
                    if (readers.get(0).equals(readersWithCard.get(i))) {
                        jPasswordField1.setEnabled(true);
                        pcsc.index = i;
                        pcsc.card = pcsc.cards.get(i);
                        pcsc.channel = pcsc.card.getBasicChannel();
                    }
                }
            }
        } else {
            pcsc.index = -2;
            jPasswordField1.setEnabled(false);
            jPasswordField1.setText("");
        }
    }

    private void jButtonReloadMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButtonReloadMouseClicked
        // Deferred with invokeLater so the rescan runs after the current mouse event has been
        // handled.
        EventQueue.invokeLater(() -> {
            actionReload();
        });
    }//GEN-LAST:event_jButtonReloadMouseClicked

    private void jCheckBox1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jCheckBox1StateChanged
        // Selecting the unblock option disables Next until the new-PIN filter sees at least 4
        // characters; clearing it enables Next again and disables the PUK controls, leaving their
        // text in place.
        if (jCheckBox1.isSelected()) {
            jButtonNext.setEnabled(false);
            jPasswordField2.setEnabled(true);
            jLabel2.setEnabled(true);
            jCheckBox2.setEnabled(true);
        } else {
            jButtonNext.setEnabled(true);
            jPasswordField2.setEnabled(false);
            jCheckBox2.setEnabled(false);
            jPasswordField3.setEnabled(false);
            jLabel2.setEnabled(false);
            jLabel3.setEnabled(false);
        }
    }//GEN-LAST:event_jCheckBox1StateChanged

    private void jCheckBox2StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jCheckBox2StateChanged
        // An echo character of 0 makes JPasswordField show the PUK as typed; otherwise the bullet
        // mask is restored.
        if (jCheckBox2.isSelected()) {
            jPasswordField2.setEchoChar((char) 0);
        } else {
            jPasswordField2.setEchoChar('•');
        }
    }//GEN-LAST:event_jCheckBox2StateChanged

}
