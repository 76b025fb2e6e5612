/*
 * A results window that reports how an operation ended. The window lets the user either leave the
 * program or return to the window that opened it. The no-argument constructor builds the
 * components through initComponents, overwrites the default Spanish texts with resource-bundle
 * texts, and attaches one shared key listener. The four-argument constructor then records the
 * parent frame, sets the two status labels and centers the window over the parent. Finish, Cancel
 * and Escape all end in actionButtonFin, which disposes the parent and exits the JVM. Back goes
 * through actionButtonBack, which shows the parent again. Both paths dereference mainFrame, so
 * they need a parent frame set by the four-argument constructor.
 */
package com.obveren.pkcs11helper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * ResultsFrame extends JFrame. Class form that shows the result of the
 * operation and lets the user finish or go back.
 */
public class ResultsFrame extends JFrame {

    /**
     * Parent Frame.
     */
    JFrame mainFrame = null;

    /**
     * Creates new form ResultsFrame. Texts are loaded from the resource bundle.
     */
    public ResultsFrame() {
        // initComponents must run first because it creates every component field; each line below
        // dereferences those fields.
        initComponents();
        // Wrapping at word boundaries lets long process messages break onto new lines inside the
        // fixed-width area instead of widening it.
        jTextAreaInfo.setLineWrap(true);
        jTextAreaInfo.setWrapStyleWord(true);

        setResizable(false);
        setIconImage(new ImageIcon(getClass().getResource(
                "/Resources/fnmtNegro.png")).getImage());
        
        // Bundle keys are paired with fields as follows: jLabel2 to labelVersion, jLabel1 to
        // labelMain, jButton2 to Cancel, jLabel3 to labelStateOperation, jButton3 to Finish and
        // jButton4 to Back. getString throws MissingResourceException if any key is absent from
        // the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("com/obveren/Bundle");
        labelVersion.setText(bundle.getString("ResultsFrame.jLabel2.text"));
        labelMain.setText(bundle.getString("ResultsFrame.jLabel1.text"));
        buttonCancel.setText(bundle.getString("ResultsFrame.jButton2.text"));
        labelStateOperation.setText(bundle.getString("ResultsFrame.jLabel3.text"));
        buttonFinish.setText(bundle.getString("ResultsFrame.jButton3.text"));
        buttonBack.setText(bundle.getString("ResultsFrame.jButton4.text"));
        // A new titled border replaces the one built in initComponents. The custom 12-point title
        // font set there is therefore lost, and the bundle title uses the default border font.
        jTextAreaInfo.setBorder(BorderFactory.createTitledBorder(bundle.getString("ResultsFrame.jTextArea1.border.title")));

        // One listener instance serves the frame and all three buttons, and it tells them apart by
        // event source and key code.
        KeyListener keyListener = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter on Back is tested first, so pressing Enter while Back has focus returns to
                // the parent and never reaches the exit branch.
                if (e.getSource() == buttonBack && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    actionButtonBack();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE
                        || ((e.getSource() == buttonCancel || e.getSource() == buttonFinish) && e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    // This branch runs for Escape from any of the four registered sources, and for
                    // Enter while Cancel or Finish has focus; either way the application
                    // terminates.
                    actionButtonFin();
                }
            }
        };
        // Frame-level key events arrive only while the frame itself has focus, so each focusable
        // button also needs the listener.
        this.addKeyListener(keyListener);
        this.buttonFinish.addKeyListener(keyListener);
        this.buttonBack.addKeyListener(keyListener);
        this.buttonCancel.addKeyListener(keyListener);
    }

    /**
     * Creates new form ResultsFrame.
     *
     * @param frame	Parent JFrame.
     * @param jlabel1text	Text sets main label.
     * @param jlabel3text	Text sets most important label.
     * @param button	Boolean button.
     */
    public ResultsFrame(JFrame frame, String jlabel1text, String jlabel3text, boolean button) {
        // Delegating to the no-argument constructor applies the bundle texts first, and the
        // arguments below then override the two labels.
        this();

        mainFrame = frame;
        labelMain.setText(jlabel1text);
        labelStateOperation.setText(jlabel3text);
        // Only Finish is set here. Back stays disabled, as initComponents left it, until
        // setEnableButton is called.
        buttonFinish.setEnabled(button);
        // With a null frame, Swing centers the window on the screen instead.
        setLocationRelativeTo(mainFrame);
    }

    /**
     * Get this frame's parent.
     *
     * @return	The parent frame.
     */
    public Frame getFrame() {
        // Returns null when the window was built with the no-argument constructor.
        return mainFrame;
    }

    /**
     * Set main label's text.
     *
     * @param jlabel1text	Text of main label.
     */
    public void setTextLabel1(String jlabel1text) {
        labelMain.setText(jlabel1text);
    }

    /**
     * Set most important label's text.
     *
     * @param jlabel3text	Text of most important label.
     */
    public void setTextLabel3(String jlabel3text) {
        labelStateOperation.setText(jlabel3text);
    }

    /**
     * Set label that represents the version.
     *
     * @param jlabel2text Text of version.
     */
    public void setTextLabel2(String jlabel2text) {
        labelVersion.setText(jlabel2text);
    }

    /**
     * Set text of the scrollpane.
     *
     * @param textArea	Text that will be shown.
     * @param type	int of the pane's look and feel.
     */
    public void setTextArea(String textArea, int type) {
        // Type 1 gives a headline style: bold 16-point text with a leading newline that moves it
        // below the border title. For example, setTextArea("Error", 1) shows "\nError". Every
        // other type value gives plain 11-point text with no newline.
        if (type == 1) {
            Font f = new Font("SansSerif", Font.BOLD, 16);
            jTextAreaInfo.setFont(f);
            jTextAreaInfo.setText("\n" + textArea);
        } else {
            Font f = new Font("SansSerif", Font.PLAIN, 11);
            jTextAreaInfo.setFont(f);
            jTextAreaInfo.setText(textArea);
        }
    }

    /**
     * Enables or disables the buttons contained in the form.
     *
     * @param button	Boolean of the button "Finalizar".
     * @param back	Boolean of the button "Atrás".
     */
    public void setEnableButton(boolean button, boolean back) {
        // Cancel is disabled whatever the arguments are. Escape can still exit through the key
        // listener.
        buttonBack.setEnabled(back);
        buttonFinish.setEnabled(button);
        buttonCancel.setEnabled(false);
        // The default button receives Enter from anywhere in the root pane. With (true, false)
        // Enter triggers Finish, and with (true, true) it triggers Back.
        if (!back) {
            getRootPane().setDefaultButton(buttonFinish);
        } else {
            getRootPane().setDefaultButton(buttonBack);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // All components are created before any of them is configured, because the layout groups
        // below reference several at once.
        jPanel3 = new JPanel();
        buttonBack = new JButton();
        buttonFinish = new JButton();
        buttonCancel = new JButton();
        jPanel1 = new JPanel();
        labelMain = new JLabel();
        labelVersion = new JLabel();
        jSeparator1 = new JSeparator();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTextAreaInfo = new JTextArea();
        jLabel4 = new JLabel();
        labelStateOperation = new JLabel();
        jSeparator2 = new JSeparator();

        // Closing from the title bar exits the JVM directly. It skips actionButtonFin, so the
        // parent is not disposed first.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Fábrica Nacional de Moneda y Timbre");
        // Clearing explicit sizes lets pack compute the frame size purely from the layouts.
        setMinimumSize(null);
        setPreferredSize(null);
        setResizable(false);

        // The three panels share a preferred width of 430, so the header, body and button bands
        // line up.
        jPanel3.setPreferredSize(new Dimension(430, 45));

        buttonBack.setFont(new Font("SansSerif", Font.BOLD, 11));
        buttonBack.setText("< Atrás");
        buttonBack.setEnabled(false);
        buttonBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonBackActionPerformed(evt);
            }
        });

        buttonFinish.setFont(new Font("SansSerif", Font.BOLD, 11));
        buttonFinish.setText("Finalizar");
        buttonFinish.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonFinishActionPerformed(evt);
            }
        });

        buttonCancel.setFont(new Font("SansSerif", Font.BOLD, 11));
        buttonCancel.setText("Cancelar");
        buttonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The leading container gap (minimum 171, growable) pushes the buttons to the right edge.
        // Back and Finish sit 2 pixels apart, with 18 pixels before Cancel.
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addContainerGap(171, Short.MAX_VALUE)
                        .addComponent(buttonBack)
                        .addGap(2, 2, 2)
                        .addComponent(buttonFinish)
                        .addGap(18, 18, 18)
                        .addComponent(buttonCancel)
                        .addContainerGap())
        );
        // Baseline alignment keeps the three button labels on one text line.
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(11, 11, 11)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(buttonCancel)
                                .addComponent(buttonFinish)
                                .addComponent(buttonBack))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.setPreferredSize(new Dimension(430, 64));

        labelMain.setFont(new Font("SansSerif", Font.BOLD, 12));
        labelMain.setText("Operación finalizada");
        labelMain.setToolTipText("");
        labelMain.setFocusable(false);

        labelVersion.setFont(new Font("SansSerif", Font.PLAIN, 11));
        labelVersion.setText("Actualización de certificados antiguos");
        labelVersion.setToolTipText("");
        labelVersion.setFocusable(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Both labels stretch to the panel width, and the separator spans the full width beneath
        // them.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSeparator1)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(labelVersion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(labelMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // The flexible gap before jSeparator1 pushes the separator down to the bottom of the
        // 64-pixel header.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(labelMain)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelVersion)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE))
        );

        jPanel2.setPreferredSize(new Dimension(430, 212));

        jScrollPane2.setBorder(null);
        jScrollPane2.setFocusable(false);
        // These 176x95 limits conflict with the 284 preferred width in the horizontal group.
        // Resizability is disabled, so the packed size is the size that stays in effect.
        jScrollPane2.setMaximumSize(new Dimension(176, 95));
        jScrollPane2.setMinimumSize(new Dimension(176, 95));

        jTextAreaInfo.setEditable(false);
        jTextAreaInfo.setBackground(new Color(240, 240, 240));
        jTextAreaInfo.setColumns(20);
        jTextAreaInfo.setFont(new Font("SansSerif", Font.PLAIN, 10));
        jTextAreaInfo.setRows(5);
        jTextAreaInfo.setAutoscrolls(false);
        // This titled border only matters until the constructor replaces it with the bundle title.
        jTextAreaInfo.setBorder(BorderFactory.createTitledBorder(null, "Información del proceso", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("SansSerif", Font.PLAIN, 12)));
        jTextAreaInfo.setFocusable(false);
        jTextAreaInfo.setMaximumSize(new Dimension(176, 95));
        jTextAreaInfo.setMinimumSize(new Dimension(176, 95));
        jScrollPane2.setViewportView(jTextAreaInfo);
        jTextAreaInfo.getAccessibleContext().setAccessibleName("Información");

        // The same classpath image also serves as the window icon in the constructor.
        jLabel4.setIcon(new ImageIcon(getClass().getResource("/Resources/fnmtNegro.png")));
        jLabel4.setFocusable(false);

        labelStateOperation.setFont(new Font("SansSerif", Font.BOLD, 14));
        labelStateOperation.setHorizontalAlignment(SwingConstants.CENTER);
        labelStateOperation.setText("Actualización Completada");
        labelStateOperation.setToolTipText("");
        labelStateOperation.setFocusable(false);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The icon sits on the left, with the status label and the text area stacked to its right.
        // jSeparator2 sits in its own parallel group so it spans the whole 430-pixel width.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(labelStateOperation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE))
                        .addContainerGap())
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE))
        );
        // The gap before jSeparator2 (preferred 210, growable) anchors the separator at the bottom
        // of the panel, independent of the icon and text column.
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(labelStateOperation)
                        .addGap(18, 18, 18)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jLabel4)
                                        .addGap(0, 33, Short.MAX_VALUE))
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addGap(0, 210, Short.MAX_VALUE)
                                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        ));

        // In the vertical group, the header/buttons sequence and the jPanel2 sequence are
        // parallel, so they overlap. jPanel2 starts 65 pixels down, just past the 64-pixel header,
        // and occupies the gap of at least 216 left between header and buttons.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        ));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 216, Short.MAX_VALUE)
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(65, 65, 65)
                                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(48, Short.MAX_VALUE))
        ));

        // pack sizes the frame to these preferred layouts. The four-argument constructor positions
        // it only after this has run.
        pack();
    }

    /**
     * The window is hidden and the parent and this frame are disposed before System.exit(0) ends
     * the JVM with status 0. mainFrame must be non-null, or dispose throws NullPointerException
     * before the exit.
     */
    private void actionButtonFin() {
        setVisible(false);
        mainFrame.dispose();
        dispose();
        System.exit(0);
    }

    /**
     * Finish and Cancel share the same exit path.
     */
    private void buttonFinishActionPerformed(ActionEvent evt) {
        actionButtonFin();
    }

    private void buttonCancelActionPerformed(ActionEvent evt) {
        actionButtonFin();
    }

    /**
     * The parent is centered over this window before being shown, so it reappears where the
     * results were displayed. This frame is then hidden and released, and mainFrame must be
     * non-null.
     */
    private void actionButtonBack() {
        mainFrame.setLocationRelativeTo(this);
        mainFrame.setVisible(true);
        setVisible(false);
        dispose();
    }

    private void buttonBackActionPerformed(ActionEvent evt) {
        actionButtonBack();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton buttonBack;
    private javax.swing.JButton buttonCancel;
    private javax.swing.JButton buttonFinish;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    /**
     * A read-only, non-focusable area whose contents and font are replaced on each setTextArea
     * call.
     */
    private javax.swing.JTextArea jTextAreaInfo;
    private javax.swing.JLabel labelMain;
    /**
     * Centered bold 14-point status line set by the constructor or setTextLabel3.
     */
    private javax.swing.JLabel labelStateOperation;
    private javax.swing.JLabel labelVersion;
    // End of variables declaration
}
