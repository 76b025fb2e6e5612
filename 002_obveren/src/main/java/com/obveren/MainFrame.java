/*
 * Builds the first window of a step-by-step dialog: a header with welcome and version labels, a
 * middle panel with a logo and read-only description text, and a bar with Back, Next and Cancel
 * buttons. Every visible string comes from the com/obveren/Bundle resource bundle. Next, clicked
 * with the mouse or pressed with Enter while it has key focus, opens a SelectFile window with this
 * frame passed in and hides this frame. Cancel, Escape or closing the window exits the JVM. The
 * constructor also sets log4j properties before it first asks for a logger, and installs a default
 * uncaught exception handler for the whole process.
 */
package com.obveren;

import com.obveren.pkcs11helper.MyUncaughtExceptionHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ResourceBundle;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MainFrame extends JFrame  {
	
	/**
	 * Holds the next-step window; it stays null until showSelectFile assigns it.
	 */
	SelectFile selectFile;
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
	/**
	 * Static, so it is shared by all frames and reassigned each time the constructor runs.
	 */
	static Logger log;
	
	
	/**
	 * Main frame constructor.
	 */
	public MainFrame() {
		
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

		// Closing this window ends the whole process, not just the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		ResourceBundle resourceBundle=ResourceBundle.getBundle("com/obveren/Bundle");
		setTitle(resourceBundle.getString("MainFrame.title")); 
		setIconImages(null);
		setMaximumSize(null);
		setMinimumSize(null);

		jPanel1.setPreferredSize(new Dimension(504, 63));

		// Style 1 is Font.BOLD and style 0 is Font.PLAIN.
		labelWelcome.setFont(new Font("SansSerif", 1, 12)); 
		labelWelcome.setText(resourceBundle.getString("MainFrame.labelWelcome.text")); 
		labelWelcome.setToolTipText(resourceBundle.getString("MainFrame.labelWelcome.toolTipText")); 
		labelWelcome.setFocusable(false);

		labelVersion.setFont(new Font("SansSerif", 0, 11)); 
		labelVersion.setText(resourceBundle.getString("MainFrame.labelVersion.text")); 
		labelVersion.setToolTipText(resourceBundle.getString("MainFrame.labelVersion.toolTipText")); 
		labelVersion.setFocusable(false);

		GroupLayout jPanel1Layout=new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The separator spans the full width, while both labels stretch between the container gaps
		// and are right-aligned.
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
		// The flexible gap after the version label pushes the 10-pixel separator to the bottom of
		// the 63-pixel-high header.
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

		 
		// With no border and both scroll bars turned off, the pane shows the text as plain text.
		// It relies on the word wrap set later in the constructor to fit the fixed width.
		scrollPaneDesc.setBorder(null);
		scrollPaneDesc.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneDesc.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneDesc.setFocusable(false);

		textAreaDesc.setEditable(false);
		textAreaDesc.setBackground(new Color(240, 240, 240));
		textAreaDesc.setColumns(20);
		textAreaDesc.setFont(new Font("SansSerif", 0, 11)); 
		textAreaDesc.setRows(5);
		textAreaDesc.setText(resourceBundle.getString("MainFrame.textAreaDesc.text")); 
		textAreaDesc.setAutoscrolls(false);
		textAreaDesc.setBorder(null);
		textAreaDesc.setFocusable(false);
		textAreaDesc.setMaximumSize(null);
		scrollPaneDesc.setViewportView(textAreaDesc);

		// The logo is loaded from the classpath, so it must be packaged under /Resources.
		labelLogo.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png"))); // NOI18N
		labelLogo.setFocusable(false);

		GroupLayout jPanel2Layout=new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// Horizontally, the layout runs: container gap, a 120-pixel logo, an 18-pixel gap, then
		// 332 pixels of description. The trailing gap takes any extra width.
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.add(labelLogo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
				.add(18, 18, 18)
				.add(scrollPaneDesc, GroupLayout.PREFERRED_SIZE, 332, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The logo sits 21 pixels from the top with at least 60 pixels below it, while the
		// description runs the full height of the panel beside it.
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel2Layout.createSequentialGroup()
				.add(21, 21, 21)
				.add(labelLogo)
				.addContainerGap(60, Short.MAX_VALUE))
				.add(scrollPaneDesc)
		);

		jPanel3.setPreferredSize(new Dimension(504, 50));

		buttonBack.setFont(new Font("SansSerif", 1, 11)); 
		buttonBack.setText(resourceBundle.getString("MainFrame.buttonBack.text")); 
		// Back starts disabled, and nothing in this class enables it.
		buttonBack.setEnabled(false);
		buttonBack.setFocusable(false);

		buttonNext.setFont(new Font("SansSerif", 1, 11)); 
		buttonNext.setText(resourceBundle.getString("MainFrame.buttonNext.text")); 
		// mouseClicked fires only when the button is pressed and released without the pointer
		// moving. Keyboard activation of Next is handled by the shared key listener.
		buttonNext.addMouseListener(new java.awt.event.MouseAdapter() {
			public final void mouseClicked(java.awt.event.MouseEvent evt) 
			{
				showSelectFile();
			}
			
		});

		buttonCancel.setFont(new Font("SansSerif", 1, 11)); 
		buttonCancel.setText(resourceBundle.getString("MainFrame.buttonCancel.text")); 
		buttonCancel.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public final void mouseClicked(java.awt.event.MouseEvent evt) 
			{
				// Hides and disposes the frame before the JVM exits with status 0.
				setVisible(false);
				dispose();
				System.exit(0);
			}
			
		});

		GroupLayout jPanel3Layout=new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// The leading flexible gap pushes the buttons to the right edge. There are 2 pixels
		// between Back and Next and 18 pixels before Cancel.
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
		// The three buttons sit on one shared baseline under the 10-pixel separator.
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel3Layout.createSequentialGroup()
				.add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
					.add(buttonCancel)
					.add(buttonNext)
					.add(buttonBack))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jMenuBar1.setBorder(null);
		jMenuBar1.setFocusable(false);

		jMenu1.setText(resourceBundle.getString("MainFrame.jMenu1.text")); 
		jMenu1.setFocusable(false);
		jMenu1.setHorizontalAlignment(SwingConstants.RIGHT);
		jMenu1.setHorizontalTextPosition(SwingConstants.RIGHT);
		// The menu has no items. Clicking its title is what opens the information dialog.
		jMenu1.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public final void mouseClicked(java.awt.event.MouseEvent evt) {
				Image logo = new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage();
				// The window's logo is reduced to a 40×40 icon for the dialog.
				Image scaledLogo = logo.getScaledInstance(40, 40, Image.SCALE_SMOOTH);
				ImageIcon icon = new ImageIcon(scaledLogo);
				ResourceBundle resourceBundle = ResourceBundle.getBundle("com/obveren/Bundle");
				// The message is the bundle's application name, then a newline and a fixed version
				// string. The title is null, so the dialog has no title text.
				JOptionPane.showMessageDialog(MainFrame.this, resourceBundle.getString("MainCertsUpdate.app") + "\n1.4.0.1", null,JOptionPane.INFORMATION_MESSAGE,icon);
			}
		});
		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		GroupLayout layout=new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Header and button bar prefer 490 pixels but can grow to any width. The middle panel uses
		// its own preferred width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel3, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
				.add(jPanel1, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
				.add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// The three panels are stacked top to bottom at their preferred heights, so the frame's
		// height is their sum plus two related gaps.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
				.add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		// Must run after every layout is set, because it sizes the frame from the preferred sizes
		// those layouts report.
		pack();
		// Both properties are set before the first getLogger call, because log4j2 reads
		// log4j.configurationFile when it initializes. The path is relative to the working
		// directory, not to the jar.
		System.setProperty("logFilename", "Importador de Certificados");
		System.setProperty("log4j.configurationFile", "file:./log4j2.xml");
		log = LogManager.getLogger(MainFrame.class.getName());
		log.info("log started...");
		try {
			// Finds where MainFrame was loaded from (a jar or class directory), only to log it and
			// its parent. Any failure, such as a null code source, is printed and ignored.
			String path = MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			log.info("path: " + path);
			System.out.println(path);
			File file = new File(path);
			String parent = file.getParent();
			log.info("parent: " + parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// From here on, any thread without its own handler reports uncaught exceptions to this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		// Wrapping at word boundaries keeps the description inside the 332-pixel column, since
		// horizontal scrolling is off.
		textAreaDesc.setLineWrap(true);
		textAreaDesc.setWrapStyleWord(true);
		setLocationRelativeTo(selectFile);
		setResizable(false);
		setIconImage(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")).getImage());
		getRootPane().setDefaultButton(buttonNext);
        // One listener serves the frame and both buttons, and getSource tells them apart. Because
        // && binds tighter than ||, Escape from any of the three exits. Enter exits only on Cancel
        // and opens the next step only on Next. Enter on the frame itself does nothing.
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent evt) {
                if (evt.getSource() == buttonNext && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                	showSelectFile();
                	return;
                }
                else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE || evt.getSource() == buttonCancel && evt.getKeyCode() == KeyEvent.VK_ENTER) {
                	setVisible(false);
					dispose();
					System.exit(0);       	
                }
            }
        };
        // Key events go only to the focused component, so the listener must be attached to each
        // component that can hold focus.
        addKeyListener(keyListener);
        buttonNext.addKeyListener(keyListener);
        buttonCancel.addKeyListener(keyListener);
	}
	
	
    /**
     * Método que se encarga de mostrar el siguiente paso.
     */
	private void showSelectFile() {
		// A new SelectFile replaces any earlier one on every call. This frame is hidden, not
		// disposed, so it can be shown again later.
		selectFile = new SelectFile(this);
		selectFile.setVisible(true);
		setVisible(false);
	}
	


}
