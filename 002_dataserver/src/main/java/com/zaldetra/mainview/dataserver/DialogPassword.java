/*
 * Shows a modal logon dialog that collects a user ID, password and keep-password flag for a
 * ServerWrapper host. When the message is "SPLASH" it shows an About box instead, with only the
 * title, legal text, jar level and an OK button. The constructor builds north, center and south
 * panels, and one shared action listener handles OK, Cancel and Enter in the password field: it
 * writes the entered values into the host, or clears them on Cancel, and then disposes the dialog.
 * Because the dialog is modal, setVisible(true) blocks until dispose, and the host holds the
 * outcome afterwards.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DialogPassword extends JDialog {
     
    /**
     * User ID field backed by UpperCaseDocument, so typed or pasted text is upper-cased and
     * limited to 8 characters.
     */
    final JTextField fuserID = new JTextField(new UpperCaseDocument(),"",8);      
    /**
     * Starts 8 columns wide; the constructor widens it to 100 columns when passphrases are
     * supported.
     */
    JPasswordField fpassword = new JPasswordField(8);
    final JCheckBox cbKeep = new JCheckBox();    
    final JButton bCancel = new JButton();
    final JButton bHelp;
    final JLabel logFld = new JLabel();
    final DataServer ds; 
    final ServerWrapper host; 
    /**
     * True only for the About box; then host may be null, and every host access in this class sits
     * on a non-splash path.
     */
    final boolean splash;
    boolean passPhrase = false;
    Toolkit tk = Toolkit.getDefaultToolkit();
    
    public DialogPassword(DataServer us, ServerWrapper hst, String logMsg, boolean passPhrase) {
        super(us, true);
        ds = us;    
        host = hst; 
        // Compared case-insensitively, so "splash" in any case also selects About mode.
        splash = logMsg.equalsIgnoreCase("SPLASH");
        this.passPhrase = passPhrase;
        if (passPhrase){
        	fpassword.setColumns(100);
        	fpassword.setToolTipText("PassPhrase supported, up to 100 chars");
        }else {
        	fpassword.setToolTipText("PassPhrase not supported, password is up to 8 chars");
        }
        logFld.setForeground(Color.red);    
        logFld.setText("  "+logMsg);      
        // Beeps whenever any message is passed, including the "SPLASH" marker of the About box.
        if(logMsg.length() > 0) tk.beep();  
   
        final ActionListener pwAction = new ActionListener() {
           public void actionPerformed(ActionEvent e) {
                Object b = e.getSource();
                String eMsg = "";
                // In the About box any button just closes the dialog without touching the host.
                if (splash) {
                    dispose();
                    return;
                }
                // Cancel sets the host's user ID and password to null and turns keep off; OK and
                // Enter in the password field store what was typed instead.
                if (b.equals(bCancel)) {
                    host.setPassword (null);
                    host.setUserID (null);
                    host.keep = false;
                }else {
                    host.setPassword(new String(fpassword.getPassword()));
                    host.setUserID(fuserID.getText());
                    host.keep = cbKeep.isSelected();                
                }
                if (eMsg.equals(""))  
                    dispose();
                else {
                    logFld.setText("  "+eMsg);      
                    tk.beep();  
                }              
            } 
        };
        
        final KeyListener passwordKeyListener = new KeyListener(){

			public void keyTyped(KeyEvent event){
			}

			// After each key release this enforces the length cap of 8 characters, or 100 when
			// passPhrase is set. At or past the cap it beeps and cuts the text back to the first
			// len characters, so a 9-character password typed without passphrase support becomes
			// its first 8.
			public void keyReleased(KeyEvent event){
				int len = 8;
				if(passPhrase)
					len = 100;
				JPasswordField field = (JPasswordField)event.getSource();
				String passWord = new String(field.getPassword());
				if(field.getPassword() != null && passWord.length()>= len){ 
					Toolkit.getDefaultToolkit().beep(); 
					field.setText(passWord.substring(0,len));
				}
			}

			public void keyPressed(KeyEvent event){
			}
        };  
        
        final JPanel pCenter = new JPanel(); 
        pCenter.setLayout(new BorderLayout());
        		
        /*  Center UserID + Password */
        if (!splash) {            
            final JPanel pCenter1 = new JPanel(); 
            pCenter1.setLayout(new BorderLayout());
            final JPanel pLogon = new JPanel();        
            // Three rows of label/component pairs: user ID, password, and the keep-password
            // checkbox.
            pLogon.setLayout(new GridLayout(3,2));
            // Prefills the user ID from the host, so that paint moves focus straight to the
            // password field.
            if (host.getUserID() != null) fuserID.setText(host.getUserID());
            fuserID.setFont(fpassword.getFont());
            pLogon.add(new JLabel(ds.getString("UserID"),  JLabel.RIGHT));
            pLogon.add(fuserID);
            pLogon.add(new JLabel(ds.getString("Password"),JLabel.RIGHT));
            pLogon.add(fpassword);
            pLogon.add(new JLabel(ds.getString("KeepPassword"),JLabel.RIGHT));
            pLogon.add(cbKeep);
            // Enter in the password field acts like OK; the user ID field gets no such listener.
            fpassword.addActionListener(pwAction);
            fpassword.addKeyListener( passwordKeyListener );
           // Add center components.
            pCenter1.add(pLogon, BorderLayout.NORTH);
            JPanel pCenter2 = new JPanel();
            // Wrapping the grid in a default FlowLayout panel keeps it at its preferred size
            // instead of stretching it across the center area.
            pCenter2.add(pCenter1);
            pCenter.add(pCenter2, BorderLayout.CENTER);
            pCenter.add(logFld, BorderLayout.SOUTH);
        }

        /*  South */        
        final JButton bApply = new JButton(ds.getString("OK"));      
        bApply.addActionListener(pwAction);
        bCancel.setText(ds.getString("Cancel"));
        bCancel.addActionListener(pwAction);
        bHelp = new JButton(JHelpAction.getShowIDInstance(ds.getString("Help"), "logon", getOwner()));
        final JPanel pSouth = new JPanel();
        pSouth.add(bApply);
        // The About box shows only OK.
        if (!splash) {
            pSouth.add(bCancel);
            pSouth.add(bHelp);
        }

       /*  JPanel North */
        final JPanel pNorth = new JPanel(new BorderLayout());
        pNorth.setBorder(BorderFactory.createEtchedBorder());
        final JLabel title = new JLabel(ds.getString("title"),SwingConstants.CENTER);   
        title.setFont(new Font("Serif",Font.BOLD | Font.ITALIC,30 ));
        pNorth.add(title, BorderLayout.NORTH);
        JPanel pLegal = new JPanel(new GridLayout(0,1));         
        final Font sFont = new Font("Serif",Font.BOLD,12 ); 
        // The legal text gets the release string inserted into its localized pattern.
        String msg  = ds.getString("Legal",DataServer.release.toString());
        JLabel lmsg = new JLabel(msg, SwingConstants.CENTER);
        lmsg.setFont(sFont); 
        pLegal.add(lmsg);
        if (!splash) {
            // Builds a line such as "Host: addr Port: n Release: lvl", with each label localized.
            StringBuffer hostMsg = new StringBuffer(60);
            hostMsg.append(ds.getString("Host"));
            hostMsg.append(": ");
            hostMsg.append(host.getAddr());
            hostMsg.append(' ');
            hostMsg.append(ds.getString("Port"));
            hostMsg.append(": ");
            hostMsg.append(host.getPort());
            hostMsg.append(' ');
            hostMsg.append(ds.getString("Release"));
            hostMsg.append(": ");
            hostMsg.append(host.getHostLvl().toString());
            final JLabel cmsg = new JLabel(hostMsg.toString(), SwingConstants.CENTER);
            cmsg.setFont(sFont);
            pLegal.add(cmsg);
        } else { 
            // The About box shows the jar stamp in place of the host details.
            final JLabel smsg = new JLabel(ds.getString("JARLevel",ds.jarStamp), SwingConstants.CENTER);
            smsg.setFont(sFont);
            pLegal.add(smsg);
        }      
        pNorth.add(pLegal, BorderLayout.SOUTH);       
                

        /* Main panel */
        final JPanel pMain = new JPanel();
        pMain.setLayout(new BorderLayout(5,5));
        pMain.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        pMain.add(pNorth, BorderLayout.NORTH);
        pMain.add(pCenter, BorderLayout.CENTER);
        pMain.add(pSouth, BorderLayout.SOUTH);
        getContentPane().add (pMain);
       
        if(splash) {
            setTitle(ds.getString("About"));
        } else {
            setTitle(ds.getString("EnterID",host.getName()));
            JHelpAction.enableHelpKey( getRootPane(), "logon" );
        }
        // pack must run before the position is computed, because getWidth and getHeight stay zero
        // until the dialog has been sized.
        pack();   
        setName("Logon");
        Dimension screen = getToolkit().getScreenSize();
        // Centers the dialog on screen: a 400x300 dialog on a 1920x1080 screen lands at (760,
        // 390).
        final int x = (screen.width -getWidth())/2;
        final int y = (screen.height -getHeight())/2;
        setLocation(x, y);
            
        final WindowCloser aWindowCloser = new WindowCloser () ;
        addWindowListener(aWindowCloser);
    }
    
    
    /** Set initial focus */
    public void paint(Graphics g) {
        super.paint(g);
        // Runs on every repaint, so focus is pulled back to the password field when a user ID is
        // present, and otherwise to the user ID field.
        if (fuserID.getText().length() != 0) {
            fpassword.requestFocus();
        }else{
            fuserID.requestFocus();
        }
    }
    
    public static void splashScreen(DataServer us) {
        // Passes a null host together with the "SPLASH" marker; being modal, this call blocks
        // until OK is pressed.
        final DialogPassword dp = new DialogPassword(us, null, "SPLASH", false);
        dp.setVisible(true);
    }
    

    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent event) {
            // Close the Window
            DialogPassword.this.dispose();
        }
    }
    
    /**
     * Upper Case User IDs
     *
     */
    static class UpperCaseDocument extends PlainDocument {
        
        /**
         * Drops inserts that are null or only whitespace. It refuses with a beep any insert that
         * would push the text past 8 characters: with 6 characters present, pasting "ABC" is
         * rejected entirely rather than truncated.
         */
        public void insertString(final int offs, String str, final AttributeSet attr)
                    throws BadLocationException {
            if (str == null) return;
            if (str.trim().length() == 0) return;

            // Don't allow the text to grow beyond 8 chars
            if (getLength() + str.length() > 8) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            final char[] upper = str.toCharArray();
            for (int i=0; i<upper.length; i++) {
                upper[i] = Character.toUpperCase(upper[i]);
            }
            super.insertString(offs, new String(upper), attr);
        }
    }
}
