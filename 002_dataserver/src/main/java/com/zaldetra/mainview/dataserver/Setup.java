package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Configuration editor for dataserver.
 */
public class Setup extends JDialog {
	/** Dataserver to which we are tied */
	private DataServer ds;

	/** Dialog pages */
	private JTabbedPane tp;
	private SetupRequests requests;
	/** editRequest selects the Requests tab and rebuilds its tree itself */
	private boolean editing;

	/** OK/Apply button */
	private JButton bApply;
	/** Working configuration copy */
	protected XML config;

	public static final int UC = 0;
	public static final int NUMERIC = 1;

	/**
	 * Create dialog
	 * 
	 * @param p
	 *            parent
	 */
	public Setup(DataServer p) {
		super(p, false);
		ds = p;
		setName("Setup");
		// Pages edit this clone, not the live configuration.
		config = ds.config.clone();

		Container cp = getContentPane();
		setTitle(ds.getString("setupTitle"));

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finished();
			}
		});

		// Create tabbed pane
		tp = new JTabbedPane();
		tp.setTabPlacement(JTabbedPane.BOTTOM);

		cp.add(tp, BorderLayout.CENTER);

		// create button bar
		JPanel buttons = new JPanel();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();
				if (cmd.equalsIgnoreCase("OK")) {
					// OK applies only when there are unapplied changes, then closes.
					if (bApply.isEnabled())
						apply();
					finished();
				} else if (cmd.equals("Apply")) {
					apply();
				} else if (cmd.equals("Cancel")) {
					finished();
				} else if (cmd.equals("Help")) {
					help();
				}
			}
		};

		JButton bOK = new JButton(ds.getString("OK"));
		bOK.addActionListener(al);
		bOK.setActionCommand("OK");
		buttons.add(bOK);

		bApply = new JButton(ds.getString("Apply"));
		bApply.addActionListener(al);
		bApply.setActionCommand("Apply");
		bApply.setEnabled(false);
		buttons.add(bApply);

		JButton bCancel = new JButton(ds.getString("Cancel"));
		bCancel.addActionListener(al);
		bCancel.setActionCommand("Cancel");
		buttons.add(bCancel);

		JButton bHelp = new JButton(ds.getString("Help"));
		bHelp.addActionListener(al);
		bHelp.setActionCommand("Help");
		buttons.add(bHelp);

		cp.add(buttons, BorderLayout.SOUTH);

		// add tabs
		tp.add(ds.getString("GeneralLabel"), new GeneralSetup(ds, this));
		tp.add(ds.getString("HostLabel"), new SetupHosts(ds, this));
		requests = new SetupRequests(ds, this);
		tp.add(ds.getString("RequestsLabel"), requests);

		// run tab selection actions in their own thread - we want them to
		// actually activate after this routine completes
		tp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				final SetupPage page = (SetupPage) tp.getSelectedComponent();
				// When editing is set, editRequest calls tabSelected itself, so no extra thread is
				// started here.
				if (editing)
					return;
				// don't use helper for this one - create here to get page
				// variable
				new Thread(new Runnable() {
					public void run() {
						page.tabSelected();
					}
				}).start();
			}
		});

		// setup help keystroke
		JHelpAction.enableHelpKey(getRootPane(), "setup");

		pack();

		ds.getSavedBounds(this);
	}

	/** Invoke help for current page */
	private void help() {
		SetupPage sp = (SetupPage) tp.getSelectedComponent();
		sp.help();
	}

	/**
	 * Select the request page and bring up the edit request dialog
	 */
	protected void editRequest(String product, String context, String system, String view, String[] fieldList) {
		// The flag stops the change listener's threaded tabSelected for this switch, so the
		// Requests tree is rebuilt once, before editRequest runs.
		editing = true;
		tp.setSelectedComponent(requests);
		editing = false;
		requests.tabSelected();
		requests.editRequest(product, context, system, view, fieldList);
	}

	/** Enable apply button */
	protected void enableApply() {
		bApply.setEnabled(true);
	}

	/** Process changes */
	private void apply() {
		for (int i = 0; i < tp.getComponentCount(); i++) {
			Component c = tp.getComponentAt(i);
			if (c instanceof SetupPage)
				((SetupPage) c).apply();
		}

		bApply.setEnabled(false);
		ds.saveConfig();
		// Cloned again so later edits start from the configuration just saved.
		config = ds.config.clone();
	}

	/**
	 * finish session
	 */
	private void finished() {
		// notify each page and dispose()
		for (int i = 0; i < tp.getComponentCount(); i++) {
			// Every tab must be a DialogPage; any other component here throws ClassCastException.
			DialogPage page = (DialogPage) tp.getComponentAt(i);
			page.closing();
		}
		ds.scheduleGC();
		// Clears the DataServer's reference to this dialog before disposing it.
		ds.setupPage = null;
		dispose();
	}

	/**
	 * Return identifier text field. Options to limit to uppercase identifier
	 * characters or to digits.
	 */
	public static JTextField textFieldFactory(int type, int len) {
		Document idDoc = null;
		// "UC,." allows uppercase letters, digits, @ # $ and '.', with lowercase mapped to
		// uppercase. Any type other than NUMERIC gets this set.
		String limits = "UC,.";
		if (type == NUMERIC)
			limits = "0-9";
		idDoc = idDocumentFactory(limits, len);

		// len sets both the maximum content length and the visible column count.
		JTextField field = new JTextField(idDoc, null, len);
		field.getCaret().setVisible(true);
		return field;
	}

	/** IdentifierDocument factory */
	public static IdentifierDocument idDocumentFactory(String limits, int len) {
		char[] charMask = new char[256];
		// Null limits give an identity mask: every character 0-255 except value 0 maps to itself.
		if (limits == null) {
			for (int i = 0; i < charMask.length; i++)
				charMask[i] = (char) i;
		}

		else {
			for (int i = 0; i < charMask.length; i++)
				charMask[i] = 0;

			// parse limits like "a,b,c-f,FF,B"
			StringTokenizer parse = new StringTokenizer(limits, ",", true);
			while (parse.hasMoreTokens()) {
				String token = parse.nextToken();

				// token is 'UC', 'AN', "abc", or "a-z"

				// first the 'UC' and 'AN' (check that before single letter
				// tokens!)
				if (token.equalsIgnoreCase("UC") || token.equalsIgnoreCase("AN")) {
					// upper case [and numeric]
					for (char c = 'A'; c <= 'Z'; c++) {
						charMask[c] = c;
						int lower = c - 'A' + 'a';
						// UC folds lowercase to uppercase; AN keeps lowercase as typed.
						charMask[lower] = token.equalsIgnoreCase("UC") ? c : (char) lower;
					}

					for (char c = '0'; c <= '9'; c++)
						charMask[c] = c;

					// national characters @#$
					charMask['@'] = '@';
					charMask['#'] = '#';
					charMask['$'] = '$';

				}
				// range of letters (or just one letter)
				else if (token.length() == 3 && token.charAt(1) == '-') {
					// Both range ends must lie within 0-255, the size of the mask.
					char from = token.charAt(0);
					char to = token.charAt(2);
					for (char indx = from; indx <= to; indx++)
						charMask[indx] = indx;
				}
				// comma (or extra comma or null list)
				else if (token.length() == 0) {
					if (!parse.hasMoreTokens())
						throw new IllegalArgumentException("Trailing comma");
					String x = parse.nextToken();
					if (!x.equals(","))
						// double comma?
						throw new IllegalArgumentException("Null list element");
					charMask[','] = ',';
				} else
					// single letters
					for (int i = 0; i < token.length(); i++) {
						char it = token.charAt(i);
						charMask[it] = it;
					}

				// check for separator comma
				if (parse.hasMoreTokens()) {
					String x = parse.nextToken();
					if (!x.equals(","))
						// not UC,AN etc followed by comma
						throw new IllegalArgumentException("Range not followed by comma: " + token);
				}
			}
		}
		return new IdentifierDocument(charMask, len);
	}

	/**
	 * My Document subclass to strip illegal characters from text. Does not check
	 * for initial letters. 'mask' maps character values
	 * (0-255) each to their legal counterpart or the value 0 for illegal
	 * characters. Limits the size of the field contents to 'len'. If len <=0 no
	 * limit
	 */
	protected static class IdentifierDocument extends PlainDocument {
		private char[] charMask;
		private int maxLen;

		public IdentifierDocument(char[] mask, int len) {
			super();
			// insertString indexes the mask by character code, so it must cover all 256 codes.
			if (mask.length != 256)
				throw new IllegalArgumentException("Argument must be char[256]");
			charMask = mask;
			maxLen = len;
		}

		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
			if (text == null)
				return;
			if (text.length() == 0)
				return;
			
			byte[] input = text.getBytes();
			int[] intInput = new int[text.length()];
			/** Map each character to its code value (0-255) */
		    char[] codeTable = new char[256];
		    for(int tableCounter=0;tableCounter<256; tableCounter++){
		    	codeTable[tableCounter]= (char)tableCounter;
		    }
		   
		    char[] strCharRep = text.toCharArray();
		    // A character above 255 matches no table entry and keeps the value 0. Mask entry 0 is
		    // 0 in both factory masks unless the limits include character 0, so such characters
		    // are dropped with a beep.
		    for(int intConvertC=0; intConvertC<(intInput.length); intConvertC++){
		    	for(int stringCounter=0; stringCounter<(codeTable.length);stringCounter++){
		    		if(strCharRep[intConvertC] == codeTable[stringCounter]){
		    			intInput[intConvertC] = stringCounter;
		    		}
		    	}
		    }
		    
			
			StringBuffer output = new StringBuffer(intInput.length);
			// filter each character through the mask
			for (int i = 0; i < intInput.length; i++) {
				// first, check in the mask table if the input character is
				// unsafe and needs to be changed and nullified or not safe
				char c = charMask[intInput[i]];
				// check if c is null and the field already holds
				// the maximum number of characters you
				// allow in this field
				if (maxLen > 0 && getLength() + output.length() >= maxLen)
					c = 0;

				// second, after changing c to null in case we are at the end of
				// the field,
				if (c != 0)
					output.append(c);
				// if we are overwriting the space that was present at
				// position 0, allow it, don't beep
				else if (offs == 0 && i == 0 && input[0] == ' ')
					;
				else
					Toolkit.getDefaultToolkit().beep();
			}
			super.insertString(offs, output.toString(), attributes);
		}
	}

}
