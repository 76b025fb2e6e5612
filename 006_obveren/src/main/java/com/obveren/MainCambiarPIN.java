/*
 * Runs a smart-card PIN change from a small Swing window and reports the outcome in a separate
 * ResultsFrame. The constructor builds the form, sets up Log4j and a default uncaught-exception
 * handler, and wires keys so that Enter on Next starts the operation and Escape (or Enter on
 * Cancel) ends the JVM. runOperation hides this frame, shows a fresh ResultsFrame, then opens a
 * WaitDialog while a SwingWorker lists readers, picks one, connects and calls cambiarPIN. The
 * worker returns a bundle message that done() writes into the results frame. The fields pcsc and
 * back are shared between the background step and done(), so their values carry from one to the
 * other.
 */
package com.obveren;

import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PCSCHelper;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MainCambiarPIN extends JFrame {

    /**
     * Static but assigned in the constructor, after the Log4j system properties are set, so it
     * holds the logger of the most recently built frame.
     */
    static Logger log;
    /**
     * Replaced with a new frame on each runOperation call. It is still null when the constructor
     * calls setLocationRelativeTo, so this window is centred on the screen.
     */
    private ResultsFrame results;
    /**
     * Created anew inside each background run and kept in a field so that done() can call
     * disconnect on the same session.
     */
    private PCSCHelper pcsc;
    /**
     * Passed as the second argument of results.setEnableButton. It is reset to true at the start
     * of every run and set to false only when cambiarPIN returns 0, so one successful run never
     * carries over into the next.
     */
    private boolean back = true;
    // Variables declaration - do not modify                     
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
    // End of variables declaration               

    /**
     * Creates new form MainCambiarPIN
     */
    public MainCambiarPIN() {

        initComponents();
        
        // Both properties are set before the first LogManager call, because Log4j reads
        // log4j.configurationFile when it first initialises. The file URL is relative to the
        // process working directory.
        System.setProperty("logFilename", "Cambiar PIN");        
        System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
        log = LogManager.getLogger(MainCambiarPIN.class.getName());

        // Handler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        // Set textAreaDesc
        textAreaDesc.setLineWrap(true);
	textAreaDesc.setWrapStyleWord(true);
        
        // Set MainCambiarPIN
        setLocationRelativeTo(results);
        setResizable(false);
        setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());
        getRootPane().setDefaultButton(buttonNext); // Default button with return key
        
        // Key listener
	KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // Only these three keystrokes are handled. Enter on Next runs the operation, and
                // Escape from any component this listener is attached to closes the app, the same
                // as Enter on Cancel.
                if(evt.getSource() == buttonNext && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    runOperation();
                } else if(evt.getKeyCode() == KeyEvent.VK_ESCAPE || (evt.getSource() == buttonCancel && evt.getKeyCode() == KeyEvent.VK_ENTER)) {
                    setVisible(false);
                    dispose();
                    // Terminates the whole JVM, including any results frame that is still open.
                    System.exit(0);
                }
            }
        };
        // Key events go to the focused component, so the listener is added to the frame and to
        // both focusable buttons. buttonBack is non-focusable and never receives them.
        addKeyListener(keyListener);
	buttonNext.addKeyListener(keyListener);
        buttonCancel.addKeyListener(keyListener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new JPanel();
        labelWelcome = new JLabel();
        jSeparator1 = new JSeparator();
        jPanel2 = new JPanel();
        scrollPaneDesc = new JScrollPane();
        textAreaDesc = new JTextArea();
        labelLogo = new JLabel();
        jPanel3 = new JPanel();
        buttonBack = new JButton();
        buttonNext = new JButton();
        buttonCancel = new JButton();
        jSeparator3 = new JSeparator();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();

        // Closing the window with its title-bar button also exits the JVM, like Cancel.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Every text in the form comes from this bundle. A missing key throws
        // MissingResourceException while the form is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); // NOI18N
        setTitle(bundle.getString("MainCambiarPIN.title")); // NOI18N
        setIconImages(null);
        setMaximumSize(null);
        setMinimumSize(null);
        // The fixed 448-pixel width matches the preferred widths of the three stacked panels.
        // pack() at the end then sizes the frame from these preferred sizes.
        setPreferredSize(new Dimension(448, 300));

        jPanel1.setFocusable(false);
        jPanel1.setPreferredSize(new Dimension(448, 43));

        labelWelcome.setFont(new Font("SansSerif", 1, 12)); // NOI18N
        labelWelcome.setText(bundle.getString("MainCambiarPIN.labelWelcome.text")); // NOI18N
        labelWelcome.setToolTipText(bundle.getString("MainCambiarPIN.labelWelcome.toolTipText")); // NOI18N
        labelWelcome.setFocusable(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jSeparator1)
                .add(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(labelWelcome, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(labelWelcome)
                    .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(8, 8, 8))
        );

        jPanel2.setFocusable(false);
        jPanel2.setPreferredSize(new Dimension(448, 146));

        scrollPaneDesc.setBorder(null);
        scrollPaneDesc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // With both scroll bars disabled and a fixed 304x75 size, any description text that does
        // not fit is clipped rather than scrollable.
        scrollPaneDesc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setFocusable(false);
        scrollPaneDesc.setMaximumSize(null);
        scrollPaneDesc.setMinimumSize(null);
        scrollPaneDesc.setPreferredSize(new Dimension(304, 75));

        textAreaDesc.setEditable(false);
        textAreaDesc.setBackground(new Color(240, 240, 240));
        textAreaDesc.setColumns(20);
        textAreaDesc.setFont(new Font("SansSerif", 0, 11)); // NOI18N
        textAreaDesc.setRows(5);
        textAreaDesc.setText(bundle.getString("MainCambiarPIN.textAreaDesc.text")); // NOI18N
        textAreaDesc.setAutoscrolls(false);
        textAreaDesc.setBorder(null);
        // JTextComponent.setCaretPosition throws IllegalArgumentException when the position
        // exceeds the document length. The bundle's description text must therefore be at least
        // 200 characters long.
        textAreaDesc.setCaretPosition(200);
        textAreaDesc.setFocusable(false);
        textAreaDesc.setMaximumSize(null);
        textAreaDesc.setMinimumSize(null);
        textAreaDesc.setPreferredSize(new Dimension(304, 75));
        scrollPaneDesc.setViewportView(textAreaDesc);

        labelLogo.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
        labelLogo.setFocusable(false);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(labelLogo)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel2Layout.createSequentialGroup()
                    .add(labelLogo)
                    .add(0, 26, Short.MAX_VALUE))
                .add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanel3.setPreferredSize(new Dimension(448, 45));

        buttonBack.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        buttonBack.setText(bundle.getString("MainCambiarPIN.buttonBack.text")); // NOI18N
        // Starts disabled and non-focusable, and nothing in this class enables it.
        buttonBack.setEnabled(false);
        buttonBack.setFocusable(false);

        buttonNext.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        buttonNext.setText(bundle.getString("MainCambiarPIN.buttonNext.text")); // NOI18N
        // Next runs the operation through mouseClicked here and through the Enter handler in the
        // constructor, not through an ActionListener. A press and release that are not a single
        // click do nothing.
        buttonNext.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                buttonNextMouseClicked(evt);
            }
        });

        buttonCancel.setFont(new Font("SansSerif", 1, 11)); // NOI18N
        buttonCancel.setText(bundle.getString("MainCambiarPIN.buttonCancel.text")); // NOI18N
        buttonCancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                buttonCancelMouseClicked(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // Right-aligns the buttons with a 2-pixel gap between Back and Next and an 18-pixel gap
        // before Cancel. The separator spans the full panel width in a parallel group.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(buttonBack)
                    .add(2, 2, 2)
                    .add(buttonNext)
                    .add(18, 18, 18)
                    .add(buttonCancel)
                    .addContainerGap())
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jSeparator3, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel3Layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(buttonCancel)
                        .add(buttonNext)
                        .add(buttonBack))
                    .addContainerGap())
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .add(0, 37, Short.MAX_VALUE)))
        );

        jMenuBar1.setBorder(null);
        jMenuBar1.setFocusable(false);

        jMenu1.setText(bundle.getString("MainCambiarPIN.jMenu1.text")); // NOI18N
        jMenu1.setFocusable(false);
        jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
        jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The menu has no items; it works as a clickable label in the menu bar that opens the
        // about dialog.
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
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        // Stacks the header, description and button panels top to bottom at their preferred
        // heights, with related-size gaps between them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(0, 0, 0))
        );

        pack();
    }// </editor-fold>                        

    
    private void buttonNextMouseClicked(MouseEvent evt) {                                        
        runOperation();
    }                                       

    private void buttonCancelMouseClicked(MouseEvent evt) {                                          
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }                                   

    private void jMenu1MouseClicked(MouseEvent evt) {                                   
        // The same logo used in the form is scaled to 40x40 so it fits as the dialog's icon.
        Image logo = new ImageIcon(this.getClass().getResource("/Resources/fnmtNegro.png")).getImage();
	Image scaledLogo = logo.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
	ImageIcon image = new ImageIcon(scaledLogo);
        //Show message dialog with app info and version
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        // The message is the application name from the bundle, then a newline and a fixed version
        // string. The dialog title is null.
        JOptionPane.showMessageDialog(MainCambiarPIN.this, bundle.getString("MainCertsUpdate.app") + "\n1.4.0.1",
                null, JOptionPane.INFORMATION_MESSAGE, image);
    }                                  

    private void runOperation () {
        // The results frame is created with this frame as its parent and shown before this frame
        // is hidden. It stays the visible window for the rest of the run.
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        results = new ResultsFrame(this, bundle.getString("ResultsFrame.opProcess"), bundle.getString("ResultsFrame.processing"), false);
        results.setVisible(true);
        this.setVisible(false);
        back = true;
        
        // runOperation is reached from event listeners, so this queues the worker setup after the
        // current event. The switch from this frame to the results frame is handled first.
        EventQueue.invokeLater( () -> {
            WaitDialog waitDialog = new WaitDialog(results, true);
            SwingWorker<Object, Object> thread = new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground () {

                    // Each run builds a fresh helper. The reader list, the chosen index and the
                    // connection all live in this instance.
                    pcsc = new PCSCHelper();

                    // List terminals
                    ArrayList<String> cards = new ArrayList<>();
                    // The result is checked against null and against an empty list below. These
                    // two cases map to different messages: null gives noReader and empty gives
                    // noCard.
                    ArrayList<CardTerminal> terminals = pcsc.listReaders((byte) 0);

                    // Check if any reader found
                    if (terminals != null) {
                        for (CardTerminal terminal : terminals) {
                            cards.add(terminal.getName());
                        }
                        if (!cards.isEmpty()) {
                            // With more than one reader the user picks one from a combo. With
                            // exactly one, index 0 is chosen without asking. A returned index of
                            // -1 means no choice was made.
                            if (cards.size() > 1) {			
                                pcsc.index = Utilities.generateCombo(results, cards.toArray(new String[cards.size()]));
                            } else {
                                pcsc.index = 0;
                            }

                            // The operation can't continue if no terminal was selected
                            if (pcsc.index != -1) {
                                // Start card session
                                if (!pcsc.conectar()){
                                    // Impossible start session
                                    results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                    // Connection failure ends the run without calling cambiarPIN.
                                    // back stays true for done().
                                    results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                    return bundle.getString("ResultsFrame.errorSession");
                                } else {
                                    // Execute PIN change process
                                    int error = pcsc.cambiarPIN(results);
                                    // Everything is OK
                                    if (error == 0) {
                                        // This is the only place back becomes false. It is written
                                        // on the worker thread and read later in done() on the
                                        // event thread.
                                        back = false;
                                        results.setTextLabel3(bundle.getString("ResultsFrame.finishedOperation"));
                                        results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
                                        return bundle.getString("ResultsFrame.modifiedPIN");
                                    // User canceled operation
                                    } else if (error == 1) {
                                        // cambiarPIN returns 0 for success and 1 for a user
                                        // cancel. Any other code falls to the errorPIN message.
                                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                        return bundle.getString("ResultsFrame.cancel");
                                    // Error
                                    } else {
                                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                        return bundle.getString("ResultsFrame.errorPIN");
                                    }
                                }
                            // No terminal selected
                            } else {
                                // Reached when the reader combo returned -1. It is reported as a
                                // user cancel, like error code 1.
                                results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                                results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                                return bundle.getString("ResultsFrame.cancel");
                            }
                        // No terminals listed
                        } else {
                            results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                            results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                            return bundle.getString("ResultsFrame.noCard");
                        }
                    // No card readers found
                    } else {
                        results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));
                        results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
                        return bundle.getString("ResultsFrame.noReader");
                    }
                }
                
                @Override
                protected void done () {
                    // The wait dialog is closed before the outcome is read, so it goes away on
                    // every path through done(), including failures.
                    waitDialog.dispose();
                    try {
                        // get() returns the bundle message chosen by doInBackground. An exception
                        // thrown there arrives instead as ExecutionException in the catch below.
                        Object responses = get();
                        if (responses != null) {
                            results.setTextArea((String)responses, 1);
                        } else {
                            results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                            back = true;
                        }
                        // The second argument is back: false only after a successful PIN change,
                        // true for every other outcome.
                        results.setEnableButton(true, back);
                        pcsc.disconnect();
                    } catch (InterruptedException | ExecutionException ex) {
                        results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
                        results.setEnableButton(true, true);
                    }
                }
            };
            // The worker is started before the dialog is shown, so the background work is already
            // running whether or not setVisible blocks this call until the dialog closes.
            thread.execute();
            waitDialog.setVisible(true);

        });
    }
}
