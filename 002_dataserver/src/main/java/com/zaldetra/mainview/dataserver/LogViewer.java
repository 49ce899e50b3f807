package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Non-modal dialog that shows one ".log" file from ds.logpath as a table. Each line is one row,
 * and its '|'-separated fields are the columns.
 */
public class LogViewer extends JDialog implements ItemListener {

	/** Reference back to the main program. */
	private DataServer ds = null;

	/** The main JTable we display. */
	private JTable data = new JTable();

	/** A container for it. */
	private JScrollPane scroller;

	/** A list of logs which we can read. */
	private JComboBox cbSelector;

	/** Our column names, from the resource file. */
	private static String[] columnNames = null;

	/** Our column sizes (negative values are preferred widths only). */
	static final int[] cellWidth = { 110, 55, -500 };

	/** The actual rows of data (part of a model). */
	private Vector<String> rowData;

	/** Our names for the column colour lookups. */
	private static final String[] levelNames = { "SEVERE", "WARNING", "TRACE",
			"CONFIG" };

	/** Our column background colours. */
	private static final Color[] levelColors = { Color.PINK, Color.YELLOW,
			Color.LIGHT_GRAY, Color.CYAN };

	/** Splits a log record into its columns. */
	private static final Pattern splitter = Pattern.compile("\\|");

	/**
	 * Construct the dialog.
	 * 
	 * @param us
	 *            Our "parent" DataServer class.
	 */
	public LogViewer(DataServer us) {
		// The false makes the dialog non-modal, so the main window stays usable while the log is
		// open.
		super(us, false);
		ds = us; // Remember who we are working for

		setName("Log");
		setTitle(ds.getString("LogTitle"));

		// Tell me when its time to quit
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finished();
			}
		}); // end WindowListener inner class

		// columnNames is static, so the LogColumns resource is split only once and every viewer
		// shares the result. It needs at least as many names as cellWidth has entries.
		if (columnNames == null)
		{
			String cNames = ds.getString("LogColumns");
			columnNames = cNames.split(",");
		}

		// Now lets draw this mess onto the screen (or at least somewhere
		// that we can move later.
		Container cp = getContentPane();
		// Generate the list of files to display, using a selector list
		File logDirectory = new File(ds.logpath);
		// Only names ending in ".log" pass, and the match is case-sensitive.
		File[] flist = logDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".log"))
					return true;
				return false;
			}
		});
		// listFiles returns null when the directory is missing or can't be listed. An empty array
		// keeps the combo box valid with no entries.
		if (flist == null)
			flist = new File[0];

		cbSelector = new JComboBox(flist);
		cbSelector.setEditable(false);
		cbSelector.setRenderer(new FileRenderer());
		// Get the last modified file so its easier
		int latest = 0;
		long when = 0;
		// Picks the most recently modified file. On a tie the earlier index wins, and if every
		// lastModified is 0, index 0 stays selected.
		for (int i = 0; i < flist.length; i++) {
			File file = flist[i];
			if (file.lastModified() > when) {
				when = file.lastModified();
				latest = i;
			}
		}
		// JComboBox rejects an index when it has no items, so selection is skipped for an empty
		// list.
		if (flist.length > 0)
			cbSelector.setSelectedIndex(latest);
		cp.add(cbSelector, BorderLayout.NORTH);

		// Create a container to hold our poor JTable.
		scroller = new JScrollPane(data);
		// The last column has only a preferred width, so it can be wider than the view.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		cp.add(scroller, BorderLayout.CENTER);
		// Setup the custom renderers for our table
		data.setDefaultRenderer(String.class, new LogRenderer());
		// The renderer overwrites every background, including on selected rows, so blue text is
		// what marks a selection.
		data.setSelectionForeground(Color.BLUE);

		// Create a listener for button presses
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();
				// "OK" is compared ignoring case, while the other commands must match exactly.
				if (cmd.equalsIgnoreCase("OK")) {
					finished();
				} else if (cmd.equals("Copy")) {
					doCopy();
				} else if (cmd.equals("Refresh")) {
					fillTable();
				}
			} // end actionPerformed
		}; // end ActionListener inner class
		// Add a row of buttons
		JPanel buttons = new JPanel(); // Default is FlowLayout
		final JButton bCopy = new JButton(ds.getString("Copy"));
		bCopy.addActionListener(al);
		bCopy.setActionCommand("Copy");
		buttons.add(bCopy);
		final JButton bOK = new JButton(ds.getString("OK"));
		bOK.addActionListener(al);
		bOK.setActionCommand("OK");
		buttons.add(bOK);
		final JButton bRefresh = new JButton(ds.getString("Refresh"));
		bRefresh.addActionListener(al);
		bRefresh.setActionCommand("Refresh");
		buttons.add(bRefresh);
		final JButton bHelp = new JButton(JHelpAction.getShowIDInstance(
				ds.getString("Help"), "log"));
		buttons.add(bHelp);
		cp.add(buttons, BorderLayout.SOUTH);

		setBounds(0, 0, 640, 480);

		// The table is filled before the item listener is attached, so the initial selection
		// doesn't load the file twice. With no log files the selected item is null; the read
		// fails, is logged, and the table shows no rows.
		fillTable();
		cbSelector.addItemListener(this);
		JHelpAction.enableHelpKey(getRootPane(), "log");
		// Runs last so any saved bounds replace the 640x480 default.
		ds.getSavedBounds(this);
	} // end Constructor

	/**
	 * Function to copy the selected row to the clipboard.
	 * 
	 * To make it easy to paste into spreadsheets, the colums are separated by a
	 * tab character.
	 */
	private void doCopy() {
		// Each selected row becomes one line, with its trimmed fields joined by tabs. For example,
		// "12:00 | INFO | up" becomes "12:00\tINFO\tup".
		int[] rows = data.getSelectedRows();
		if (rows == null)
			return;
		if (rows.length == 0)
			return;

		// Extract the selected rows
		StringBuffer text = new StringBuffer(rows.length * 100);
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				text.append('\n');
			// Extract the columns in question
			String[] items = splitter.split(rowData.elementAt(rows[i]));
			text.append(items[0].trim());
			for (int j = 1; j < items.length; j++) {
				// Using tabs as a separator simplifies pasting into a
				// spreadsheet and doesn't change the text
				text.append('\t');
				text.append(items[j].trim());
			}
		}
		// Now copy to the clipboard
		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard cb = tk.getSystemClipboard();
		StringSelection ssel = new StringSelection(text.toString());
		// The selection is also passed as its own clipboard owner.
		cb.setContents(ssel, ssel);
	} // end doCopy

	/**
	 * Subfunction to set the widths of the table columns.
	 */
	private void initColumnSizes() {
		TableColumn column = null;
		// Setup the column widths
		for (int i = 0; i < cellWidth.length; i++) {
			column = data.getColumnModel().getColumn(i);
			// A positive width fixes both the maximum and the preferred size. A negative one sets
			// only the preferred size, so -500 starts at 500 but can grow.
			if (cellWidth[i] > 0) {
				column.setMaxWidth(cellWidth[i]);
				column.setPreferredWidth(cellWidth[i]);
			} else
				column.setPreferredWidth(-cellWidth[i]);
		}
	} // end initColumnSizes

	/**
	 * Subfunction to read in the data and initialise the grid data.
	 */
	private void fillTable() {
		// Get the data we need
		rowData = new Vector<String>(100);
		// rowData is replaced with a new Vector on every load, and LogModel and LogRenderer always
		// read the current one.
		File f = (File) cbSelector.getSelectedItem();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			while (r.ready()) {
				String record = r.readLine();
				rowData.add(record);
			}
		} catch (Exception e) {
			// Whatever lines were read before the failure are still shown.
			ds.log.log(Level.SEVERE, "Error reading log file", e);
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					// Nothing more we can do with it
				}
			}
		}
		// A new model rebuilds the columns, so the widths have to be applied again afterwards.
		data.setModel(new LogModel());
		initColumnSizes();
		// Force a redraw
		data.invalidate();
		// Scrolls to the last row so the newest entries are visible.
		Rectangle rect = data.getCellRect(rowData.size() - 1, 0, true);
		data.paintImmediately(rect);
		data.scrollRectToVisible(rect);
	} // end fillTable

	/**
	 * Housekeeping needed when finished with this window.
	 */
	private void finished() {
		// Clearing ds.logPage lets DataServer create a fresh viewer next time.
		ds.logPage = null;
		dispose(); // This window
	} // end finished

	/**
	 * Item changed in combo Box.
	 * 
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {
		// Simplest method ever :)
		fillTable();
	} // end itemStateChanged

	/**
	 * A class to display the list of files we want to display.
	 */
	private class FileRenderer extends DefaultListCellRenderer implements
			ListCellRenderer<Object> {

		public FileRenderer() {
			super();
		}// end Constructor

		/**
		 * Shows "name : short date and time" using the file's last-modified time.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			File item = (File) value;
			StringBuffer text = new StringBuffer(item.getName());
			text.append(" : ");
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			text.append(df.format(new Date(item.lastModified())));
			return super.getListCellRendererComponent(list, text.toString(),
					index, isSelected, cellHasFocus);
		} // end getListCellRendererComponent
	} // end inner class FileRenderer

	/**
	 * We have elected to model our table with our own class, inside ours.
	 */
	private class LogModel extends AbstractTableModel {

		public LogModel() {
			super();
		} // end Constructor

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Class<?> getColumnClass(int column) {
			return String.class;
		} // end getColumnClass

		@Override
		public int getRowCount() {
			return rowData.size();
		} // end getRowCount

		@Override
		public int getColumnCount() {
			return columnNames.length;
		} // end getColumnCount

		/**
		 * A field missing from the line gives an empty cell. String.split drops trailing empty
		 * fields, so "a | b" has an empty third column.
		 */
		public Object getValueAt(int row, int col) {
			String[] items = splitter.split(rowData.elementAt(row));
			if (col < items.length)
				return items[col].trim();
			else
				return "";
		} // end getValueAt

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	} // End class LogModel

	/**
	 * The class that sets the background colour of a row based on the log entry.
	 */
	private class LogRenderer extends DefaultTableCellRenderer implements
			TableCellRenderer

	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel comp = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			// The renderer component is reused for every cell, so each call resets the colour
			// before choosing a new one.
			comp.setBackground(Color.WHITE); // Just in case there isn't one

			// Get the level text that follows the first column
			String level = rowData.elementAt(row);
			// The level is the text after the first " | " (space, bar, space). Lines without that
			// separator stay white.
			int i = level.indexOf(" | ");
			if (i < 0)
				return comp;
			level = level.substring(i + 3);
			// levelNames and levelColors are parallel arrays. A prefix match decides, the first
			// match wins, and every cell of the row gets the same colour.
			for (i = 0; i < levelNames.length; i++) {
				if (level.startsWith(levelNames[i])) {
					comp.setBackground(levelColors[i]);
					return comp;
				}
			}
			return comp;
		} // end getTableCellRendererComponent
	} // end class LogRenderer
} // end class LogViewer
