/*
 * Shows a wizard-style window that, once confirmed, runs a smart-card key update in the background
 * and reports the outcome in a separate results window. processUpdate hides this window, opens a
 * ResultsFrame and starts a SwingWorker. The worker checks the PKCS#11 library instance and
 * version, picks a card reader over PC/SC, runs deleteKeyFilesUnused through a CeresCommand, then
 * opens a PKCS#11 session, logs in and adds the counts from loadPublicKeys and loadPrivateKeys.
 * Every exit of the worker returns a message string, which done() writes into the results window
 * before closing the PKCS#11 sessions. The reader index chosen over PC/SC is reused to pick the
 * matching PKCS#11 session, so both lists are assumed to share one order.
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

public class MainKeysUpdate extends JFrame 
{
    /**
     * Assigned in the constructor, after the log4j system properties are set, so it is null until
     * the first window is built.
     */
    static Logger log;
    /**
     * Created in the worker and also read by the Escape/Cancel key handler, which disconnects it
     * only if it has been created.
     */
    private PCSCHelper pcsc;
    private CeresCommand ceres;
    /**
     * Null while the constructor runs; replaced by a new results window on every call to
     * processUpdate.
     */
    private ResultsFrame results;
    private PKCS11Helper pk11h;
    
    /**
     * Set only on the successful login path; done() takes a non-null value as the cue to show the
     * result text in mode 0 and to pass false to setEnableButton.
     */
    private String resultado;
    /**
     * Session handles returned by openSession, indexed in the same order as the readers, so
     * pcsc.index selects the entry for the chosen reader.
     */
    private ArrayList<Long> session;
    /**
     * The session handle used for login and key loading; -1 means no session could be chosen.
     */
    private long se;
    
	public MainKeysUpdate() 
	{
		super();
		
        // Builds the components first, because the lines below use textAreaDesc, buttonNext and
        // buttonCancel.
        initComponents();
        
        // These properties are set before the first getLogger call, since log4j2 reads its
        // configuration when the first logger is requested.
        System.setProperty("logFilename", "Actualizador de Claves");
        System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
        log = LogManager.getLogger(MainKeysUpdate.class.getName());
        
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		
        textAreaDesc.setLineWrap(true);
        textAreaDesc.setWrapStyleWord(true);
        
        // results is still null here, and Swing centres a window on the screen when given a null
        // component.
        setLocationRelativeTo(results);
        setResizable(false);
    	setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());
    	// Makes Enter trigger buttonNext when the root pane has the focus.
    	getRootPane().setDefaultButton(buttonNext);
		
		// One listener serves the frame and both buttons. Because && binds tighter than ||, Escape
		// from any of them quits, while Enter quits only when it comes from buttonCancel.
		KeyAdapter event = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getSource() == buttonNext && e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					processUpdate();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getSource() == buttonCancel && e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// Releases the PC/SC connection before exiting, if the worker has created the
					// helper.
					if (pcsc != null)
						pcsc.disconnect();
					
					setVisible(false);
					dispose();
					System.exit(0);
				}
			}
		};
    	
    	addKeyListener(event);
    	buttonNext.addKeyListener(event);
    	buttonCancel.addKeyListener(event);
	}
	
	/**
	 * Runs when the user confirms, by key or by click; every call builds a new results window and
	 * a new worker.
	 */
	private void processUpdate()
	{
		ResourceBundle b = ResourceBundle.getBundle("com/obveren/Bundle");
		results = new ResultsFrame(this, b.getString("ResultsFrame.opProcess"), b.getString("ResultsFrame.processing"), false);
		results.setVisible(true);
		
		setVisible(false);
		
		// The wait dialog and worker are set up in a later event-thread task, after the results
		// window has been shown and this window hidden. The worker is started before the wait
		// dialog is shown, and done() disposes of it.
		EventQueue.invokeLater(() ->
        {
        	final WaitDialog waitDialog = new WaitDialog(results, true);
        	SwingWorker sworker = new SwingWorker()
        	{
				// Runs on the event thread once doInBackground has returned or thrown.
				@Override
				protected void done()
				{
					waitDialog.dispose();
					boolean bExito = true;
					
					try
					{
						// Returns the worker's message string; if the worker threw, it arrives
						// here as an ExecutionException.
						Object o = get();
						if (o != null)
						{
							// A non-null resultado means the login path finished, so the text is
							// shown with mode 0 and bExito becomes false. Any other message uses
							// mode 1.
							if (resultado != null)
							{
								bExito = false;
								results.setTextArea((String)o, 0);
							}
							else
							{
								results.setTextArea((String)o, 1);
							}
						}
						else
							results.setTextArea(b.getString("ResultsFrame.error"), 1);
						
						results.setEnableButton(true, bExito);
						
						// Sessions are closed only once the PKCS#11 helper and its p11 object
						// exist. A failure is logged so that the results window stays usable.
						if (pk11h != null && pk11h.p11 != null)
						{
							try
							{
								pk11h.closeSession(session);
							}
							catch (Exception ex) { log.error("Exception: ", ex); }
						}
					}
					catch (InterruptedException | ExecutionException e)
					{
						log.error("Exception: ", e);
						results.setTextArea(b.getString("ResultsFrame.error"), 1);
						results.setEnableButton(true, true);
					}
				}

				// Each early return sets both result labels to noOperation and returns a localized
				// error. The one exception is a failed conectar, which returns without touching
				// the labels.
				@Override
				protected Object doInBackground()
				{
					pk11h = PKCS11Helper.initHelper((byte) 0);
					
					if (pk11h != null)
					{
						// Instance codes 1 and 2 give the generic error and 3 gives errorVM. Any
						// other code continues to the version check.
						int iLibrary = pk11h.getP11Instance();
						if (iLibrary == 1 || iLibrary == 2)
						{
							results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
							results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
							return b.getString("ResultsFrame.error");
						}
						else if (iLibrary == 3)
						{
							results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
							results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
							return b.getString("ResultsFrame.errorVM");
						}
						
						// The minimum library version depends on the platform. On Windows, version
						// 1.21 is rejected and 1.22 passes; elsewhere the minor version must be at
						// least 30. Any major of 2 or above passes, and a major of 0 or below
						// always fails.
						if (Utilities.isWindows)
						{
							if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 22))
							{
								results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
								return b.getString("ResultsFrame.errorLib") + " 1.0.2.2";
							}
						}
						else
						{
							if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 30))
							{
								results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
								return b.getString("ResultsFrame.errorLib") + " 1.3.1";
							}
						}
						
						// Assigned to the field, so the Escape handler can disconnect it later.
						pcsc = new PCSCHelper();
						
						ArrayList<String> readers = new ArrayList<>();
						ArrayList<CardTerminal> terminals;
						
						// A null list means no reader could be listed and leads to noReader; an
						// empty list leads to noCard.
						terminals = pcsc.listReaders((byte) 0);
						if (terminals != null)
						{
							terminals.stream().forEach((terminal) ->
							{
								readers.add(terminal.getName());
							});
							
							if (!readers.isEmpty())
							{
								// With several readers the user picks one from generateCombo, and
								// -1 is treated as a cancel. A single reader is chosen without
								// asking.
								if (readers.size() > 1)
									pcsc.index = Utilities.generateCombo(null, readers.toArray(new String[readers.size()]));
								else
									pcsc.index = 0;
								
								int deletedPublic=0, deletedPrivate=0;
								
								if (pcsc.index != -1)
								{
									// Connects to the chosen reader over PC/SC before running card
									// commands through CeresCommand.
									if (!pcsc.conectar())
										return b.getString("MainFrameOrdenar.errorSession");
									
									ceres = new CeresCommand(pcsc);
									
									try
									{
										// Any exception is logged and reported as the generic
										// error; a return value of -1 is reported as a cancel.
										deletedPublic = ceres.deleteKeyFilesUnused(results, pk11h);
									}
									catch (Exception ex)
									{
										log.error("Exception: ", ex);
										results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
										return b.getString("ResultsFrame.error");
									}
									
									if (deletedPublic == -1)
									{
										results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
										return b.getString("ResultsFrame.cancel");
									}
									
									// Both totals start from the same count returned by
									// deleteKeyFilesUnused; the public and private key counts are
									// added to them further down.
									deletedPrivate = deletedPublic;
									
									// The PC/SC connection is released before the PKCS#11 session
									// is opened.
									if (pcsc != null)
										pcsc.disconnect();
									
									// Asks for read/write serial sessions; a null or empty result
									// is reported as noCard.
									session = pk11h.openSession(PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, (byte) 0);
									if (session == null || session.isEmpty())
									{
										results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
										return b.getString("ResultsFrame.noCard");
									}
									
									// With several sessions, the one at the reader index chosen
									// earlier is used. With a single session, the index is forced
									// to 0 to match.
									if (session.size() > 1)
									{
										if (pcsc.index != -1)
											se = session.get(pcsc.index);
										else se = -1;
									}
									else
									{
										se = session.get(0);
										pcsc.index = 0;
									}
									
									if (se != -1)
									{
										// Login result codes: 0 goes on to load keys, 1 is a
										// cancel, 4 is a login error, and any other value is
										// reported as noPIN.
										int rc = pk11h.login(results, se);
										if (rc == 0)
										{
											// Example: if deleteKeyFilesUnused returned 2,
											// loadPublicKeys 1 and loadPrivateKeys 3, the totals
											// become 3 public and 5 private.
											deletedPublic += pk11h.loadPublicKeys(se);
											deletedPrivate += pk11h.loadPrivateKeys(se);
											// Logs out before returning, while the session itself
											// is closed later in done().
											pk11h.logout(se);
											
											resultado = b.getString("ResultsFrame.deletedPublic") + " -> " + deletedPublic + "\n\n";
											resultado += b.getString("ResultsFrame.deletedPrivate") + " -> " + deletedPrivate;
											
											results.setTextLabel1(b.getString("ResultsFrame.finishedOperation"));
											results.setTextLabel3(b.getString("ResultsFrame.completlyUpdate"));
											
											return resultado;
										}
										else if (rc == 1)
										{
											results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
											results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
											return b.getString("ResultsFrame.cancel");
										}
										else if (rc == 4)
										{
											results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
											results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
											return b.getString("ResultsFrame.errorLogin");
										}
										else
										{
											results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
											results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
											return b.getString("ResultsFrame.noPIN");
										}
									}
									else
									{
										results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
										return b.getString("ResultsFrame.cancel");
									}
								}
								else
								{
									results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
									results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
									return b.getString("ResultsFrame.cancel");
								}
							}
							else
							{
								results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
								return b.getString("ResultsFrame.noCard");
							}
						}
						else
						{
							results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
							results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
							return b.getString("ResultsFrame.noReader");
						}
					}
					
					// Reached only when initHelper returned null, meaning the PKCS#11 library
					// could not be set up.
					results.setTextLabel1(b.getString("ResultsFrame.noOperation"));
					results.setTextLabel3(b.getString("ResultsFrame.noOperation"));
					return b.getString("ResultsFrame.errorLibrary");
				}
        	};
        	sworker.execute();
        	// Shown after execute() so the worker is already running when the wait dialog opens.
        	waitDialog.setVisible(true);
        });
	}
    
    /**
     * Builds and lays out the whole window from the com/obveren/Bundle resource strings, then
     * sizes it with pack().
     */
    private void initComponents() 
    {
        jPanel1 = new JPanel();
        labelWelcome = new JLabel();
        labelVersion = new JLabel();
        jSeparator1 = new JSeparator();
        jPanel2 = new JPanel();
        scrollPaneDesc = new JScrollPane();
        textAreaDesc = new JTextArea();
        labelLogo = new JLabel();
        jPanel3 = new JPanel();
        buttonBack = new JButton();
        buttonNext = new JButton();
        buttonCancel = new JButton();
        jSeparator2 = new JSeparator();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();

        // Closing the window ends the JVM, just as Cancel and Escape do.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); 
        setTitle(bundle.getString("MainKeysUpdate.title")); 
        setIconImages(null);
        setMinimumSize(null);

        // Font style 1 is bold and 0 is plain.
        labelWelcome.setFont(new Font("SansSerif", 1, 12));
        labelWelcome.setText(bundle.getString("MainKeysUpdate.labelWelcome.text")); 
        labelWelcome.setToolTipText(bundle.getString("MainKeysUpdate.labelWelcome.toolTipText")); 
        labelWelcome.setFocusable(false);

        labelVersion.setFont(new Font("SansSerif", 0, 11));
        labelVersion.setText(bundle.getString("MainKeysUpdate.labelVersion.text")); 
        labelVersion.setToolTipText(bundle.getString("MainKeysUpdate.labelVersion.toolTipText")); 
        labelVersion.setFocusable(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator1)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(labelVersion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(labelWelcome, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(labelWelcome)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(labelVersion)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE))
        );

        // jPanel2 holds the logo beside the description text.
        jPanel2.setPreferredSize(new Dimension(448, 181));

        scrollPaneDesc.setBorder(null);
        // Both scroll bars are disabled, so the description is limited to the text area's fixed
        // preferred size and cannot be scrolled.
        scrollPaneDesc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDesc.setFocusable(false);
        scrollPaneDesc.setPreferredSize(new Dimension(304, 75));

        textAreaDesc.setEditable(false);
        // A light grey background and no border make the read-only text area look like a plain
        // label.
        textAreaDesc.setBackground(new Color(240, 240, 240));
        textAreaDesc.setColumns(20);
        textAreaDesc.setFont(new Font("SansSerif", 0, 11));
        textAreaDesc.setRows(5);
        textAreaDesc.setText(bundle.getString("MainKeysUpdate.textAreaDesc.text")); 
        textAreaDesc.setAutoscrolls(false);
        textAreaDesc.setBorder(null);
        textAreaDesc.setFocusable(false);
        textAreaDesc.setPreferredSize(new Dimension(304, 90));
        scrollPaneDesc.setViewportView(textAreaDesc);

        labelLogo.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
        labelLogo.setFocusable(false);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(labelLogo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(labelLogo)
                .addContainerGap(50, Short.MAX_VALUE))
            .add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanel3.setPreferredSize(new Dimension(430, 45));

        buttonBack.setFont(new Font("SansSerif", 1, 11));
        buttonBack.setText(bundle.getString("MainKeysUpdate.buttonBack.text")); 
        // The back button stays disabled, because this wizard has only one step.
        buttonBack.setEnabled(false);
        buttonBack.setFocusable(false);

        buttonNext.setFont(new Font("SansSerif", 1, 11));
        buttonNext.setText(bundle.getString("MainKeysUpdate.buttonNext.text")); 
        // A mouse click on the next button starts the same update as Enter does.
        buttonNext.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt) 
            {
                processUpdate();
            }
        });

        buttonCancel.setFont(new Font("SansSerif", 1, 11));
        buttonCancel.setText(bundle.getString("MainKeysUpdate.buttonCancel.text")); 
        // A mouse click on cancel quits without the PC/SC disconnect that the keyboard path
        // performs.
        buttonCancel.addMouseListener(new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent evt) 
            {
            	setVisible(false);
    			dispose();
    			System.exit(0);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The buttons are right-aligned: a stretchable gap on the left pushes back, next and
        // cancel to the right edge, with 2 pixels between back and next and 18 pixels before
        // cancel.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jSeparator2)
            .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(buttonBack)
                .add(2, 2, 2)
                .add(buttonNext)
                .add(18, 18, 18)
                .add(buttonCancel)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(1, 1, 1)
                .add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(buttonCancel)
                    .add(buttonNext)
                    .add(buttonBack))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jMenuBar1.setBorder(null);
        jMenuBar1.setFocusable(false);

        jMenu1.setText(bundle.getString("MainKeysUpdate.jMenu1.text")); 
        jMenu1.setFocusable(false);
        jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
        jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Clicking the menu shows an information dialog with the application name from the bundle,
        // a version line and the logo scaled to 40 by 40 pixels.
        jMenu1.addMouseListener(new MouseAdapter() 
        {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				Image image = new ImageIcon(MainKeysUpdate.this.getClass().getResource("/Resources/fnmtNegro.png")).getImage();
				Image scaled = image.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
				ImageIcon icon = new ImageIcon(scaled);
				ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle"); 
				JOptionPane.showMessageDialog(MainKeysUpdate.this, bundle.getString("MainCertsUpdate.app") + "\n1.4.0.1", null, JOptionPane.INFORMATION_MESSAGE, icon);
			}
        });
        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The three panels are stacked top to bottom at their preferred heights: header, then
        // description, then buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }

    /**
     * Component fields, created in initComponents; the constructor relies on them being set before
     * it runs.
     */
    private JButton buttonBack;
    private JButton buttonCancel;
    private JButton buttonNext;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel labelLogo;
    private JLabel labelVersion;
    private JLabel labelWelcome;
    private JScrollPane scrollPaneDesc;
    private JTextArea textAreaDesc;
}
