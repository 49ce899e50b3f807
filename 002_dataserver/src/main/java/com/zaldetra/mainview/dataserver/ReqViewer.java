package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Lists one row per configured request, taken from a snapshot of the configuration. It also serves
 * as the listener for its right-click menu items.
 */
public class ReqViewer extends JDialog implements ActionListener {

	/** Reference back to the main program. */
	private DataServer ds;

	/** Our data container. */
	private JTable display;
	/** Data Model for our grid */
	private ReqModel model;
	/** All the data about the requests we have been set up to monitor */
	private Vector<String[]> lines;
	/**
	 * requests and fields run parallel to lines: index i in all three describes the same row. Any
	 * removal must happen in all three at once.
	 */
	private Vector<XML> requests;
	private Vector<XML> fields;
	/** We work on a clone of the configuration. */
	private XML clone;

	/** A container for it. */
	private JScrollPane scroller;

	/** Pixel co-ordinates of our last right-hand click */
	private Point mouseClick;
	/** Row of data that was last right-clicked (0-based). -1 if none */
	private int mouseRow;
	/** Column of data that was last right-clicked (0-based). -1 if none */
	private int mouseCol;

	/** Our column names, from the resource file. */
	private static String[] columnNames = null;

	/** Our column sizes (negative values are preferred widths only). */
	static final int[] cellWidth = { -50, // Context
			-50, // System
			-50, // Server
			-40, // Product
			-50, // View
			-50, // Field
			-50, // Request
			-25, // MinRows
			-50 // Schedule
	};

	/** Date formatter we can use over and over */
	private static final DateFormat DATEFORMATTER = DateFormat
			.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Lets the anonymous mouse listener pass this dialog to buildMenu.
	 */
	private final ReqViewer rv = this;

	/** Column indices in a table line */
	private static final int COL_CONTEXT = 0;
	private static final int COL_SYSTEM = 1;
	private static final int COL_SERVER = 2;
	private static final int COL_PRODUCT = 3;
	private static final int COL_VIEW = 4;
	private static final int COL_FIELD = 5;
	private static final int COL_EXIT = 6;
	private static final int COL_MINROWS = 7;
	/** Schedule reference in a table line. This is null if not scheduled */
	private static final int COL_SCHEDULE = 8;

	/** Last Recorded field in a table line. */
	private static final int COL_LASTRECORDED = 9;

	public ReqViewer(DataServer us) {
		super(us, false);
		ds = us; // Hook back to where we came from
		setName("Requests");
		setTitle(ds.getString("RequestTitle"));
		// Tell me when its time to quit
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finished();
			}
		}); // end WindowListener inner class
		if (columnNames == null) {
			String cNames = ds.getString("RequestColumns");
			columnNames = cNames.split(",");
		}

		// Now lets draw this on the screen
		Container cp = getContentPane();

		// Load the data into our grid model and use it for rendering
		loadData();
		// loadData must run first because the model reads lines.
		model = new ReqModel();

		// Create a JTable to display it
		display = new JTable(model);
		scroller = new JScrollPane(display);
		cp.add(scroller, BorderLayout.CENTER);

		// Change the selection to show the text in blue
		display.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		display.setSelectionForeground(Color.BLUE);

		// Add a listener to catch right-mouse clicks
		MouseListener popupListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only the third mouse button opens the menu. The source can be the dialog, the
				// table or its viewport, and a viewport is mapped to the table it holds.
				if (e.getButton() != MouseEvent.BUTTON3)
					return;
				Component s = (Component) e.getSource();
				Component x = s;
				if (x instanceof JViewport)
					x = ((JViewport) x).getComponent(0);
				if (!(x instanceof JTable))
					return;
				mouseClick = new Point(e.getX(), e.getY());
				mouseRow = ((JTable) x).rowAtPoint(mouseClick);
				mouseCol = ((JTable) x).columnAtPoint(mouseClick);
				// rowAtPoint returns -1 off the rows, so row+1 is 0 only then. In that case an
				// existing selection still allows the menu.
				int selected = mouseRow + 1;
				if (selected == 0)
					selected = display.getSelectedRowCount();
				if (selected == 0)
					return;

				// We have the row, lets pop up the menu we want
				String[] level1 = ds.getString("RequestsMenu").split(" ");
				JPopupMenu menu = new JPopupMenu();
				for (int i = 0; i < level1.length; i++) {
					String mname = level1[i];
					if (mname.equals("-")) {
						menu.add(new JSeparator());
					}
					else {
						JMenuItem menuItem = ds.buildMenu(mname, rv);
						menu.add(menuItem);
						if (menuItem.getActionCommand().equals(
								"menuEdit")) {
							// Edit is disabled when no host is active.
							menuItem
									.setEnabled(ds.getActiveHostCount() != 0);
						}
					}
				}
				menu.show(s, e.getX(), e.getY());
			} // end mouseClicked
		};

		addMouseListener(popupListener);
		display.addMouseListener(popupListener);
		// getParent is the scroll pane's viewport, so it only exists after the JScrollPane wraps
		// the table. This catches clicks in the empty area below the rows.
		display.getParent().addMouseListener(popupListener);

		// Create a listener for button presses
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();
				if (cmd.equals("OK")) {
					finished();
				} else if (cmd.equals("Refresh")) {
					// Refresh discards the previous clone and takes a new snapshot.
					loadData();
					initColumnSizes();
					model.fireTableDataChanged();
				}
			} // end actionPerformed
		}; // end ActionListener inner class

		// Our row of buttons
		JPanel buttons = new JPanel(); // Default is FlowLayout
		final JButton bOK = new JButton(ds.getString("OK"));
		bOK.addActionListener(al);
		bOK.setActionCommand("OK");
		buttons.add(bOK);
		final JButton bRefresh = new JButton(ds.getString("Refresh"));
		bRefresh.addActionListener(al);
		bRefresh.setActionCommand("Refresh");
		buttons.add(bRefresh);
		final JButton bHelp = new JButton(JHelpAction.getShowIDInstance(
				ds.getString("Help"), "requests"));
		buttons.add(bHelp);
		cp.add(buttons, BorderLayout.SOUTH);

		// We are ready to go, display it
		// and the data to match
		setBounds(0, 0, 640, Math.min(400, 80 + 18 * requests.size()));
		initColumnSizes();

		ds.getSavedBounds(this);
		JHelpAction.enableHelpKey(getRootPane(), "requests");
	} // end Constructor

	/**
	 * Subfunction to set the widths of the table columns.
	 */
	private void initColumnSizes() {
		TableColumn column = null;
		// Setup the column widths
		for (int i = 0; i < cellWidth.length; i++) {
			column = display.getColumnModel().getColumn(i);
			if (cellWidth[i] > 0) {
				column.setMaxWidth(cellWidth[i]);
				column.setPreferredWidth(cellWidth[i]);
			} else
				column.setPreferredWidth(-cellWidth[i]);
		}
	} // end initColumnSizes

	/**
	 * Housekeeping needed when finished with this window.
	 */
	private void finished() {
		ds.reqPage = null;
		dispose(); // This window
	} // end finished

	/**
	 * Subfunction to initialise the list of requests we want to review/change.
	 * 
	 * It reads the data straight from the configuration file. The idea is that
	 * this gives us a snapshot rather than continually updating informtaion.
	 */
	private void loadData() {
		lines = new Vector<String[]>(100);
		requests = new Vector<XML>(100);
		fields = new Vector<XML>(100);
		// Deletes work on this clone, which SetupRequests.apply then pushes back.
		clone = ds.config.clone();
		XML tl = clone.findElement("targets");
		// Walks five levels (target, product, view, field, request), so rows follow document
		// order. last-recorded holds milliseconds, and "never" is shown when it is absent.
		for (int i = 0; i < tl.size(); i++) {
			XML target = tl.get(i);
			for (int j = 0; j < target.size(); j++) {
				XML product = target.get(j);
				for (int k = 0; k < product.size(); k++) {
					XML view = product.get(k);
					for (int l = 0; l < view.size(); l++) {
						XML field = view.get(l);
						for (int m = 0; m < field.size(); m++) {
							XML request = field.get(m);
							String lr = request.getAttribute("last-recorded");
							if (lr == null)
								lr = ds.getString("never");
							else {
								lr = DATEFORMATTER.format(new Date(Long
										.parseLong(lr)));
							}
							String[] line = new String[10];
							line[COL_CONTEXT] = target.getAttribute("context"); // Context
							line[COL_SYSTEM] = target.getAttribute("system"); // System
							line[COL_SERVER] = target.getAttribute("server"); // Server
							line[COL_PRODUCT] = product.getAttribute("name"); // Product
							line[COL_VIEW] = view.getAttribute("name"); // View
							line[COL_FIELD] = field.getAttribute("name"); // Field
							line[COL_EXIT] = request.getValue();// Request
							line[COL_MINROWS] = request.getAttribute("minrows");// MinRows
							line[COL_SCHEDULE] = request.getAttribute("schedule");// Schedule
							line[COL_LASTRECORDED] = lr; // Last Recorded ...
							// and then a bunch of housekeeping stuff
							lines.add(line);
							// For working, we keep a reference to each request
							// node
							requests.add(request);
							fields.add(field);
						}
					}
				}
			}
		}
	} // end loadData

	/**
	 * Process the popup menu.
	 */
	public void actionPerformed(ActionEvent e) {
		String event = e.getActionCommand(); // Now what goes on?
		ds.log.fine("Processing " + event + " request");
		int[] selectedRows = display.getSelectedRows();
		// With nothing selected, only the right-clicked row is acted on.
		if (selectedRows.length == 0) {
			if (mouseRow == -1)
				return;
			selectedRows = new int[] { mouseRow };
		}
		if (event.equals("menuDelete")) {
			deleteRequest(selectedRows);
			loadData(); // Refresh the view data
		} else if (event.equals("menuEdit")) {
			// Editing from the schedule column opens the schedule dialog instead of the request
			// editor.
			if (mouseCol == COL_SCHEDULE) {
				editSchedule(selectedRows);
			} else {
				editRow(selectedRows);
			}
		} else
			ds.log.severe("Unknown menu action " + event);
	} // end actionPerformed

	/**
	 * Delete the selected request.
	 * 
	 * The rows are handled "backwards" so that the remaining row numbers do
	 * not change.
	 * 
	 * @param sel
	 *            The rows selected
	 */
	private void deleteRequest(int[] sel) {
		String msg = ds.getString("del1Req", fields.get(sel[0]).getAttribute(
				"name"));
		// One row gets a message naming its field; more than one gets a count.
		if (sel.length > 1)
			msg = ds.getString("delnReq", Integer.toString(sel.length));
		int r = JOptionPane.showConfirmDialog(this, msg, ds
				.getString("delReqTitle"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (r != JOptionPane.OK_OPTION)
			return; // Give up
		// We want to work backwards so no row numbers change
		for (int i = sel.length - 1; i >= 0; i--) {
			XML req = requests.get(sel[i]);
			XML fld = fields.get(sel[i]);
			boolean ok = fld.remove(req);
			if (!ok) {
				ds.log.warning("Unable to delete request "
						+ fld.getAttribute("name") + "(" + req.getValue() + ")");
				// A request that can't be removed stays in all three lists so they stay aligned.
				continue;
			}
			requests.removeElementAt(sel[i]);
			fields.removeElementAt(sel[i]);
			lines.removeElementAt(sel[i]);
		}
		SetupRequests.apply(ds, clone); // Now apply the changes and re-display
		ds.saveConfig();
		model.fireTableDataChanged();
		// end deleteRequest
	}

	/**
	 * Change the schedule for the selected request.
	 * <p>
	 * All we do is pop up the Schedule dialog box with the "current" settings
	 * of the first selected row that has a schedule.
	 * 
	 * <p>
	 * If no schedule is set for any of the rows, we switch to pop up the normal
	 * edit dialog box.
	 * 
	 * @param sel
	 *            The rows selected
	 */
	private void editSchedule(int[] sel) {
		// Check (quickly) if a schedule has been set
		String schName = null;
		// The first selected row that has a schedule decides which schedule is edited; the others
		// are ignored.
		for (int i = 0; i < sel.length; i++) {
			String[] line = lines.get(sel[i]);
			if (line[COL_SCHEDULE] != null) {
				schName = line[COL_SCHEDULE];
				break;
			}
		}
		if (schName == null) {
			// No schedule so we'll pop up the edit window
			editRow(sel);
			return;
		}
		// We have a name, lets find it in the list
		XML scheduleList = ds.config.findElement("schedules");
		XML sch = null;
		int j;
		for (j = 0; j < scheduleList.size(); j++) {
			sch = scheduleList.getElement(j);
			if (sch.getValue().equals(schName))
				break;
		}
		// Running off the end of the loop means no schedule had that name.
		if (j == scheduleList.size()) {
			ds.log.severe("Unable to find schedule " + schName);
			return;
		}
		// Now we have the schedule, lets go edit some stuff
		XML newSch = new ScheduleDialog(ds, sch, null, this).ask();
		// An unchanged result means nothing is saved.
		if (newSch.equals(sch))
			return; // No change, no need for paperwork
		// We can update the XML directly.
		sch.setAttribute("earliest", newSch.getAttribute("earliest"));
		sch.setAttribute("latest", newSch.getAttribute("latest"));
		sch.setAttribute("DAYS", newSch.getAttribute("DAYS"));
		ds.saveConfig();
		loadData(); // the snapshot that a Delete applies holds the new schedule too
		// end editSchedule
	}

	/**
	 * Change the selected requests.
	 * 
	 * @param selectedRows
	 *            The rows selected
	 */
	private void editRow(int[] selectedRows) {
		// This will take a while so we change the cursor.
		Cursor before = getCursor();
		// The previous cursor is put back at the end of the method.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The monitor holds onto the setup page; we reuse it if it exists
		if (ds.setupPage == null)
			ds.setupPage = new Setup(ds);
		// We will pull the data from the first line selected
		String[] line = lines.get(selectedRows[0]);
		// Now get the fields that we will work on (if more than one)
		Vector<String> fieldVector = new Vector<String>(selectedRows.length);
		fieldVector.add(line[COL_FIELD]);
		for (int i = 1; i < selectedRows.length; i++) {
			String[] line2 = lines.get(selectedRows[i]);
			boolean ok = true;
			// We want to work on rows that have the same host, product and view
			for (int j = 0; j < COL_FIELD; j++) {
				if (!line[j].equals(line2[j]))
					ok = false;
			}
			if (ok)
				fieldVector.add(line2[COL_FIELD]);
		}
		// Now turn that into an array we can send to the function responsible
		String[] fieldList = new String[1];
		// fieldVector always has at least one entry. A single field fills the given array; more
		// fields get a new one.
		fieldList = fieldVector.toArray(fieldList);
		// And away we go ... please!
		ds.setupPage.editRequest(line[COL_PRODUCT], line[COL_CONTEXT], line[COL_SYSTEM], line[COL_VIEW], fieldList);
		ds.setupPage.setVisible(true);
		setCursor(before);
	} // end editRow

	/**
	 * We use our own table model class, which holds the request lines we want
	 * to display.
	 */
	private class ReqModel extends AbstractTableModel {

		public int getRowCount() {
			return lines.size();
		}

		public int getColumnCount() {
			// Includes the last-recorded column, which has no width entry.
			return 10;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			String[] line = lines.get(row);

			// A missing attribute is null, which the default renderer shows as an empty cell.
			return line[column];
		} // end getValueAt
	} // end class ReqModel
} // End Class ReqViewer
