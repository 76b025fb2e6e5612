/*
 * Runs a one-window Swing wizard whose Next action removes duplicate certificate objects from a
 * smart card through the PKCS#11 helper. Pressing Next by mouse, or Enter while Next has focus,
 * calls runOperation. runOperation hides this frame, shows a ResultsFrame, and runs a SwingWorker
 * behind a modal WaitDialog. The worker loads the helper, checks the library version, opens
 * sessions, picks a reader, logs in and calls updateCertificates. updateCertificates shares pk11h,
 * sessionHandle, certs, bundle and resultado with the worker and with done(), and builds the
 * summary in resultado. Cancel, Escape or closing the window ends the JVM.
 */
package com.obveren;

import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;
import com.obveren.pkcs11helper.PKCS11Helper;
import com.obveren.pkcs11helper.ResultsFrame;
import com.obveren.pkcs11helper.Utilities;
import com.obveren.pkcs11helper.WaitDialog;

import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.security.auth.x500.X500Principal;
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Application for cleaning duplicated certificates stored in the Smart Card.
 * 
 * @version 1.4.0.1
 */
public class MainCertsUpdate extends JFrame 
{
	/**
	 * Assigned in the constructor, so updateCertificates and the worker can log only after a
	 * MainCertsUpdate has been built.
	 */
	static Logger log;

	/** Objeto Frame para los dialogs con información del estado de las operaciones. */
	private ResultsFrame results;

	/** 
	 * Objeto PKCS11Helper para el manejo de la clase nativa PKCS#11.
	 * @see sun.security.pkcs11.wrapper.PKCS11
	 */
	private PKCS11Helper pk11h;

	/** Array de objetos X509Certificate que contiene los certificados almacenados en la Smart Card seleccionada. */
	private X509Certificate[] certs = null;

	/** Identificador de la sesión actual con la Smart Card. */
	private long sessionHandle = 0;

	/*********************************************************************************************************************************/

	/** Cadenas del idioma seleccionado. */
	private ResourceBundle bundle;

	/** Texto descriptivo de los certificados para mostrarlo tras realizar una operación. */
	private String resultado;

	/** Array de identificadores de sesión para las Smart Cards abiertas. */
	private ArrayList<Long> session;

	/** Botón "Anterior" de la ventana MainCertsUpdate. Deshabilitado en la versión actual. */
	private JButton buttonBack;

	/** Botón "Cancelar" de la ventana MainCertsUpdate. */
	private JButton buttonCancel;

	/** Botón "Siguiente" de la ventana MainCertsUpdate. */
	private JButton buttonNext;

	/** Menú desplegable de la ventana MainCertsUpdate. */
	private JMenu jMenu1;

	/** Barra de herramientas de la ventana MainCertsUpdate. */
	private JMenuBar jMenuBar1;

	/** Panel superior de la ventana MainCertsUpdate. */
	private JPanel jPanel1;

	/** Panel central de la ventana MainCertsUpdate. */
	private JPanel jPanel2;

	/** Panel botonera.*/
	private JPanel jPanel3;

	/** Separador gris para separar los paneles del formulario. */
	private JSeparator jSeparator1;

	/** Separador gris para el panel de botones. */
	private JSeparator jSeparator2;

	/** Etiqueta que muestra el logotipo principal de la ventana MainCertsUpdate. */
	private JLabel labelLogo;

	/** Etiqueta que muestra el nombre y versión de la aplicación. */
	private JLabel labelVersion;
	/** Etiqueta con texto de bienvenida en la ventana MainCertsUpdate.*/
	private JLabel labelWelcome;

	/** Panel de la ventana MainCertsUpdate para adecuar el texto de descripción de la aplicación. */
	private JScrollPane scrollPaneDesc;

	/** Área de texto para almacenar la descripción de la aplicación. */
	private JTextArea textAreaDesc;

	/*********************************************************************************************************************************/

	/**
	 *  Sentencia de inicialización de la aplicación. Inicia el formulario y todos sus objetos vinculados.
	 *  @see ResultsFrame
	 */
	public MainCertsUpdate() 
	{
		// All components are created first, then configured and laid out. Logging and keyboard
		// handling are set up only after pack().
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

		// Closing the window exits the JVM, the same end as the Cancel button and the Escape key.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		// This local variable shadows the bundle field, which stays null until runOperation loads
		// it.
		ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
		setTitle(bundle.getString("MainCertsUpdate.title")); // NOI18N
		setIconImages(null);
		setMaximumSize(null);
		setMinimumSize(null);

		labelWelcome.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
		labelWelcome.setText(bundle.getString("MainCertsUpdate.labelWelcome.text")); // NOI18N
		labelWelcome.setToolTipText(bundle.getString("MainCertsUpdate.labelWelcome.toolTipText")); // NOI18N
		labelWelcome.setFocusable(false);

		labelVersion.setFont(new java.awt.Font("SansSerif", 0, 11)); // NOI18N
		labelVersion.setText(bundle.getString("MainCertsUpdate.labelVersion.text")); // NOI18N
		labelVersion.setToolTipText(bundle.getString("MainCertsUpdate.labelVersion.toolTipText")); // NOI18N
		labelVersion.setFocusable(false);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The separator spans the full width, and the welcome and version labels are
		// trailing-aligned and stretch between container gaps.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jSeparator1).add(GroupLayout.TRAILING,
				jPanel1Layout.createSequentialGroup().addContainerGap().add(
						jPanel1Layout.createParallelGroup(GroupLayout.TRAILING).add(labelVersion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(labelWelcome, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		// From the top come the welcome label, the version label, a flexible gap and a 10-pixel
		// separator at the bottom.
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(labelWelcome).addPreferredGap(LayoutStyle.RELATED).add(labelVersion).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)));

		scrollPaneDesc.setBorder(null);
		// No scrollbar ever appears, so the description depends on the word wrapping switched on
		// after pack() to fit the 304x75 preferred size.
		scrollPaneDesc.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneDesc.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneDesc.setFocusable(false);
		scrollPaneDesc.setHorizontalScrollBar(null);
		scrollPaneDesc.setMaximumSize(null);
		scrollPaneDesc.setMinimumSize(null);
		scrollPaneDesc.setPreferredSize(new java.awt.Dimension(304, 75));

		textAreaDesc.setEditable(false);
		textAreaDesc.setBackground(new java.awt.Color(240, 240, 240));
		textAreaDesc.setColumns(20);
		textAreaDesc.setFont(new java.awt.Font("SansSerif", 0, 11)); // NOI18N
		textAreaDesc.setRows(8);
		textAreaDesc.setText(bundle.getString("MainCertsUpdate.textAreaDesc.text")); // NOI18N
		textAreaDesc.setAutoscrolls(false);
		textAreaDesc.setBorder(null);
		textAreaDesc.setFocusable(false);
		textAreaDesc.setMaximumSize(null);
		textAreaDesc.setPreferredSize(null);
		scrollPaneDesc.setViewportView(textAreaDesc);

		// getResource must find this image on the classpath when the frame is built, because the
		// icon is made from the URL it returns.
		labelLogo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
		labelLogo.setFocusable(false);

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING,
				jPanel2Layout.createSequentialGroup().addContainerGap().add(labelLogo).addPreferredGap(LayoutStyle.RELATED).add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
		// The logo sits at the top with a flexible gap of at least 50 pixels below it, while the
		// description spans the full panel height.
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(labelLogo).addContainerGap(50, Short.MAX_VALUE)).add(scrollPaneDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		jPanel3.setPreferredSize(new java.awt.Dimension(448, 45));

		buttonBack.setFont(new java.awt.Font("SansSerif", 1, 11)); // NOI18N
		buttonBack.setText(bundle.getString("MainCertsUpdate.buttonBack.text")); // NOI18N
		// Back is disabled and its handler is empty, so only Next and Cancel act.
		buttonBack.setEnabled(false);
		buttonBack.setFocusable(false);
		buttonBack.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				backToMainOperation(evt);
			}
		});

		buttonNext.setFont(new java.awt.Font("SansSerif", 1, 11)); // NOI18N
		buttonNext.setText(bundle.getString("MainCertsUpdate.buttonNext.text")); // NOI18N
		// Next reacts only to mouse clicks here. Enter on Next is handled by the key listener
		// added at the end of the constructor.
		buttonNext.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				runOperation();
			}
		});

		buttonCancel.setFont(new java.awt.Font("SansSerif", 1, 11)); // NOI18N
		buttonCancel.setText(bundle.getString("MainCertsUpdate.buttonCancel.text")); // NOI18N
		buttonCancel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				// Hides, disposes and then calls System.exit(0), so the whole application ends,
				// not just this frame.
				setVisible(false);
				dispose();
				System.exit(0);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// Buttons sit right-aligned: a flexible gap, then Back, 2 pixels, Next, 18 pixels, Cancel.
		jPanel3Layout
		.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, jSeparator2)
				.add(GroupLayout.TRAILING,
						jPanel3Layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(buttonBack)
						.add(2, 2, 2).add(buttonNext)
								.add(18, 18, 18)
								.add(buttonCancel).addContainerGap()));
		// A 10-pixel separator and a 1-pixel gap come above the three buttons, which share a
		// baseline.
		jPanel3Layout
		.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel3Layout.createSequentialGroup()
						.add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.add(1, 1, 1)
						.add(jPanel3Layout
								.createParallelGroup(GroupLayout.BASELINE)
								.add(buttonCancel).add(buttonNext)
								.add(buttonBack))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jMenuBar1.setBorder(null);
		jMenuBar1.setFocusable(false);

		jMenu1.setText(bundle.getString("MainCertsUpdate.jMenu1.text")); // NOI18N
		jMenu1.setFocusable(false);
		jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
		jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
		// The menu has no items. A mouse click on its title opens an information dialog instead.
		jMenu1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {

				Image img = new ImageIcon(MainCertsUpdate.this.getClass().getResource("/Resources/fnmtNegro.png")).getImage();
				// Scales the logo to 40x40 for the dialog icon.
				Image newimg = img.getScaledInstance(40, 40, java.awt.Image.SCALE_SMOOTH);
				ImageIcon icon = new ImageIcon(newimg);
				
				ResourceBundle version = ResourceBundle.getBundle("com/obveren/Bundle");
				
				// The message is the bundle's application name followed by the fixed version
				// string. The dialog title is null.
				JOptionPane.showMessageDialog(MainCertsUpdate.this,
						version.getString("MainCertsUpdate.app") + "\n1.4.0.1",
						null,
						JOptionPane.INFORMATION_MESSAGE,
						icon);

			}
		});
		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		// Top and middle panels keep their preferred heights, and a flexible gap pushes the button
		// panel to the bottom.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout
				.createSequentialGroup()
				.add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		// Sizes the frame from the preferred sizes before it is made non-resizable below.
		pack();

		//Inicializa las propiedades del fichero de log y el propio objeto.
		System.setProperty("logFilename", "Actualizador de Certificados");
		// Both properties are set before the first LogManager call, so the log4j2 configuration
		// loaded then sees them.
		System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
		log = LogManager.getLogger(MainCertsUpdate.class.getName());
		// Applies to every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		textAreaDesc.setLineWrap(true);
		textAreaDesc.setWrapStyleWord(true);
		// results is still null at this point, so the frame is centred on the screen.
		this.setLocationRelativeTo(results);
		this.setResizable(false);
		this.setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());
		this.getRootPane().setDefaultButton(buttonNext);

		// Listener para capturar el evento "presionar una tecla cualquiera" en cada objeto
		KeyAdapter keyListener = new KeyAdapter() {

			// Enter while Next has focus starts the operation. Escape from any registered source,
			// or Enter on Cancel, exits.
			@Override
			public void keyPressed(KeyEvent e) {
				// En caso de pulsar "Enter" se comprueba si ha sido sobre el botón "Siguiente" o "Cancelar"
				if (e.getSource() == buttonNext && e.getKeyCode() == KeyEvent.VK_ENTER) {
					runOperation();
					return;
				} else {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE || (e.getSource() == buttonCancel && e.getKeyCode() == KeyEvent.VK_ENTER)) {
						setVisible(false);
						dispose();
						System.exit(0);
						return;
					}
				}
			}
		};

		// Registered on the frame and on both buttons because key events go to the focused
		// component. Back is not focusable.
		addKeyListener(keyListener);
		buttonNext.addKeyListener(keyListener);
		buttonCancel.addKeyListener(keyListener);
	}

	/**
	 *  Comprobación de validez y depuración de duplicados de los certificados existentes en la Smart Card. Si la Smart
	 *  Card posee certificados duplicados, esta sentencia iniciará las acciones adecuadas para depurarlos.
	 * @return {@code int} Resultado de la operación:<p>
	 * {@code 0} En caso de todo correcto.<p> 
	 * {@code 2} En caso de que la Smart Card no contenga certificados.<p> 
	 * {@code 3} En caso de fallo al ejecutar el método {@code C_DestroyObject}.<p> 
	 * {@code 4} En caso de fallo al obtener los certificados de la Smart Card.<p> 
	 */
	private int updateCertificates()
	{
		log.debug("INICIO updateCertificates");

		// Counts destroyed objects for the summary text.
		int Ndel = 0;

		// The loop indexes pk11h.hObjects with the same indices as certs, so it relies on the two
		// staying in step after every getCertificates call.
		certs = pk11h.getCertificates(sessionHandle);

		// A null array means retrieval failed (4). An empty one means the card has no certificates
		// (2).
		if(certs == null)
		{
			log.debug("FIN updateCertificates");

			return 4;
		}

		else if (certs.length != 0)
		{
			int i, j = 0;

			boolean dupFound;

			// j is the reference index, compared with every later index i. Cards with one
			// certificate skip the loop. j advances only after a pass with no duplicate. Otherwise
			// the same j is checked again against the refreshed, shorter list. Example: three
			// certificates with one duplicate pair leave two after a deletion, and the pass
			// restarts at the same j. Each repeated pass follows a deletion, which bounds the
			// loop.
			while(certs.length > 1 && j < (certs.length-1))
			{
				i = j + 1;
				dupFound = false;
				// On the first entry, i = j + 1 is below certs.length because of the outer
				// condition.
				do
				{
					boolean dupFlag = false;

					char[] label1 = pk11h.getLabel(sessionHandle, pk11h.hObjects.get(j));

					char[] label2 = pk11h.getLabel(sessionHandle, pk11h.hObjects.get(i));

					// A label also matches the other label with the fixed suffix appended. So
					// labels "X" and "X" + suffix count as equal, in either order.
					char[] label1aux = (new String(label1)+"'s FNMT ID").toCharArray();

					char[] label2aux = (new String(label2)+"'s FNMT ID").toCharArray();

					// If the labels match, the two objects are duplicates only when their issuer
					// bytes are equal too. If the labels differ, equal ID bytes alone are enough.
					if (Arrays.equals(label1, label2) || Arrays.equals(label1aux, label2) || Arrays.equals(label1, label2aux))
					{
						byte[] issuer1 = pk11h.getIssuer(sessionHandle, pk11h.hObjects.get(j));

						byte[] issuer2 = pk11h.getIssuer(sessionHandle, pk11h.hObjects.get(i));

						if (Arrays.equals(issuer1, issuer2))
						{
							dupFlag = true;
							dupFound = true;
						}
					}
					else
					{
						byte[] id1 = pk11h.getID(sessionHandle, pk11h.hObjects.get(j));

						byte[] id2 = pk11h.getID(sessionHandle, pk11h.hObjects.get(i));

						if (Arrays.equals(id1, id2))
						{
							dupFlag = true;
							dupFound = true;
						}
					}
					if (dupFlag) {

						// The certificate that expires later is kept. If certs[j] expires first,
						// compareTo is negative and j's object is destroyed. If they expire
						// together or later, the object at i is destroyed.
						int compareDates = certs[j].getNotAfter().compareTo (certs[i].getNotAfter());

						if (compareDates < 0)
						{
							try {

								log.error("C_DestroyObject");

								pk11h.p11.C_DestroyObject(sessionHandle, pk11h.hObjects.get(j));
								Ndel++;

							}catch (sun.security.pkcs11.wrapper.PKCS11Exception e){

								log.error("Exception: ", e);

								// A failed destroy aborts at once with 3. Deletions already made
								// stay on the card, and Ndel is not reported.
								return 3;
							}
						}
						else if (compareDates >= 0)
						{
							try {

								log.error("C_DestroyObject");

								pk11h.p11.C_DestroyObject(sessionHandle, pk11h.hObjects.get(i));
								Ndel++;

							}catch (sun.security.pkcs11.wrapper.PKCS11Exception e){

								log.error("Exception: ", e);

								return 3;
							}
						}
						// Refreshes right after a deletion, so the rest of this pass reads the
						// shortened array and the while test uses its new length.
						certs = pk11h.getCertificates(sessionHandle);
					}
					i++;

				}while (i < certs.length);

				// Refetches and keeps j when this pass removed something. Otherwise it moves to
				// the next reference certificate.
				if(dupFound)
				{
					certs = pk11h.getCertificates(sessionHandle);
				}
				else
					j++;
			}

			// After cleanup the public and private keys are loaded, and the certificate list is
			// read again for the summary.
			pk11h.loadPublicKeys(sessionHandle);
			pk11h.loadPrivateKeys(sessionHandle);
			certs = pk11h.getCertificates(sessionHandle);

			// The summary starts with the deleted and remaining counts, then adds one line per
			// remaining certificate.
			resultado = bundle.getString("ResultsFrame.deletedCerts") + " -> "+ Ndel + "\n\n" + 
					bundle.getString("ResultsFrame.validCerts") + " -> "+ certs.length;

			for (int l = 0; l < certs.length; l++)
			{
				X509Certificate cert = certs[l];
				X500Principal principal = cert.getSubjectX500Principal();
				String subjectDNstr = principal.getName("RFC1779");

				// Splits the RFC 1779 name on CN/OU/O/C prefixes and commas. For "CN=X, O=Y" this
				// gives "", "X", " ", "Y", so index 1 holds the value of the first attribute.
				String[] valores = subjectDNstr.split("(CN|OU|O|C)=|,");

				// When nothing matches, split returns the whole name as its only element, so the
				// full DN is shown instead.
				if (valores == null || valores.length < 2) {
					valores = new String[2];
					valores[1] = subjectDNstr;
				}

				// Certificates are numbered from 1 in the summary.
				resultado += "\n" + "- " + bundle.getString("ResultsFrame.cert") + " #" + (l+1) + ": " + valores[1];
			}

			log.debug("FIN updateCertificates");

			return 0;
		}
		else
		{
			log.debug("FIN updateCertificates");

			return 2;
		}
	} //FIN updateCertificates

	/**
	 *  Acción del botón "Anterior". Sin efecto en la versión actual.
	 *  @param evt Objeto de evento.
	 */	
	private void backToMainOperation(java.awt.event.ActionEvent evt){

	}

	/**
	 *  Sentencia de ejecución principal de la lógica de la aplicación.
	 *  La ejecución se realiza en un hilo en segundo plano.
	 */	
	private void runOperation() 
	{
		// Loads the bundle field here, before the worker starts, because updateCertificates and
		// done() read it.
		bundle = ResourceBundle.getBundle("com/obveren/Bundle");

		// The worker writes its status labels into this results frame, so it is created and shown
		// before this frame hides.
		results = new ResultsFrame(MainCertsUpdate.this,
				bundle.getString("ResultsFrame.opProcess"),
				bundle.getString("ResultsFrame.processing"),
				false);

		results.setVisible(true);
		MainCertsUpdate.this.setVisible(false);

		// Deferred to a later event. Inside it the modal WaitDialog's setVisible(true) blocks
		// until done() disposes it, which is why execute() is called first.
		java.awt.EventQueue.invokeLater(() -> {

			final  WaitDialog waitDialog = new WaitDialog (results, true);

			SwingWorker<String, Void> swingWorker = new SwingWorker<String, Void>() {

				@Override
				protected String doInBackground() 
				{
					pk11h = PKCS11Helper.initHelper((byte) 0);

					if (pk11h != null) 
					{
						// Codes 1 and 2 take the generic error branch and 3 reports a VM error.
						// Any other code continues.
						int pkcs11 = pk11h.getP11Instance();

						if (pkcs11 != 1 && pkcs11 != 2)
						{
							if (pkcs11 == 3) 
							{
								results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

								return bundle.getString("ResultsFrame.errorVM");
							}

							// The minimum library version depends on the OS. Any major above 1
							// passes. With major 1, Windows needs minor 22 or more, so 1.21 fails
							// and 1.22 passes. Other systems need minor 30 or more.
							if (Utilities.isWindows)
							{
								if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 22))
								{
									results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
									results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

									return bundle.getString("ResultsFrame.errorLib") + " 1.0.2.2";
								}
							}
							else
							{
								if (PKCS11Helper.info.libraryVersion.major <= 0 || (PKCS11Helper.info.libraryVersion.major == 1 && PKCS11Helper.info.libraryVersion.minor < 30))
								{
									results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
									results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

									return bundle.getString("ResultsFrame.errorLib") + " 1.3.1";
								}
							}

							// Opens a read-write session, which PKCS#11 requires for destroying
							// token objects. The list holds one handle per card found.
							session = pk11h.openSession((sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION | sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION), (byte) 0);

							if (session == null || session.isEmpty()) 
							{
								results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

								return bundle.getString("ResultsFrame.noCard");
							}

							// With several cards the user picks a reader, whose position indexes
							// session, so pk11h.lectores must be in the same order. -1 marks a
							// cancelled choice.
							if (session.size() > 1)
							{
								int lectorPos;

								if((lectorPos = Utilities.generateCombo(results, pk11h.lectores.toArray(new String[pk11h.lectores.size()]))) != -1)
									sessionHandle = session.get(lectorPos);
								else
									sessionHandle = -1;
							}
							else
								sessionHandle = session.get(0);

							if(sessionHandle != -1)
							{
								int errorLogin;

								int opStatus;

								// login returns 0 on success. 1 means cancelled, 4 a login error,
								// and any other value is reported as a PIN problem.
								if ((errorLogin = pk11h.login(results, sessionHandle)) == 0)
								{
									opStatus = updateCertificates();
									// Logs out before the status is mapped, whatever
									// updateCertificates returned.
									pk11h.logout(sessionHandle);

									switch(opStatus)
									{
									//Certificados duplicados depurados con éxito.
									case 0:
										results.setTextLabel1(bundle.getString("ResultsFrame.finishedOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.completlyUpdate"));

										// resultado carries the summary that updateCertificates
										// built on its success path.
										return resultado;

										//La Smart Card no contiene certificados.
									case 1:
									case 2:
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										return  bundle.getString("ResultsFrame.noCerts");

										//Error al borrar algún certificado duplicado.
									case 3:
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										// Status 3, a failed object destroy, is reported with the
										// noKeys message.
										return  bundle.getString("ResultsFrame.noKeys");

									case 4:
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										return  bundle.getString("ResultsFrame.errorCerts");

										//Error indeterminado.
									default:
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										return bundle.getString("ResultsFrame.error");
									}
								}

								else
								{
									if (errorLogin == 1)
									{
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										return bundle.getString("ResultsFrame.cancel");
									}

									if (errorLogin == 4)
									{
										results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
										results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

										return  bundle.getString("ResultsFrame.errorLogin");
									}

									results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
									results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

									return bundle.getString("ResultsFrame.noPIN");
								}
							}
							else
							{
								results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
								results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

								return bundle.getString("ResultsFrame.cancel");
							}
						}
						else
						{
							results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
							results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

							return bundle.getString("ResultsFrame.error");	
						}
					}				
					else
					{
						results.setTextLabel1(bundle.getString("ResultsFrame.noOperation"));
						results.setTextLabel3(bundle.getString("ResultsFrame.noOperation"));

						return bundle.getString("ResultsFrame.errorLibrary");
					}
				}

				// Runs on the event thread after doInBackground returns or throws. The wait dialog
				// is closed first, which releases the blocked runnable.
				protected void done() {

					waitDialog.dispose();

					// Por defecto, en caso de error, se permite reintentar la operación.
					boolean retry = true;

					try {
						String resultText = get();

						if (resultText != null) {

							// Only the success path of updateCertificates assigns resultado. That
							// case gets text mode 0 and turns retry off. Every other message uses
							// mode 1.
							if (resultado != null)
							{
								results.setTextArea(resultText, 0);
								retry = false;
							}
							else
								results.setTextArea(resultText, 1);

						}
						else
							results.setTextArea(bundle.getString("ResultsFrame.error"), 1);

						results.setEnableButton(true, retry);

						// Sessions are closed only when the helper and its p11 exist. A close
						// failure is logged and does not change the displayed result.
						if (pk11h != null && pk11h.p11 != null) {
							try {

								pk11h.closeSession(session);

							} catch (Exception e) {
								log.error("Exception: ", e);
							}
						}
					}
					catch (InterruptedException | ExecutionException e) {

						// An exception thrown in the worker surfaces here from get(). It is shown
						// as a generic error with retry enabled.
						log.error("Exception: ", e);

						results.setTextArea(bundle.getString("ResultsFrame.error"), 1);
						results.setEnableButton(true, true);
					}

				}
			};

			swingWorker.execute();

			waitDialog.setVisible(true);
		});

	} //FIN runOperation
}
