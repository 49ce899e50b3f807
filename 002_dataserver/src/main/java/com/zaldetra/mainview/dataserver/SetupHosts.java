package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.help.HelpBroker;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Setup page listing the configured hosts. All edits go to setup.config, and the live ds.config
 * and running hosts change only in apply().
 */
public class SetupHosts extends SetupPage implements ActionListener {

	/**
	 * Display the host table
	 */
	private DSTable table;

	private static final Dimension prefDim = new Dimension(500, 200);

	private String[] titles;

	/**
	 * Create setup panel that shows the list of host systems
	 * 
	 * @param us
	 *            Application
	 * @param su
	 *            setup container
	 */
	public SetupHosts(DataServer us, Setup su) {
		super(us, su);
		// HostColumns must give at least as many comma-separated titles as colWidth has entries,
		// since getColumnName indexes this array by column.
		titles = ds.getString("HostColumns").split(",");
		DataModel dm = new DataModel();
		table = new DSTable(dm);
		table.setPreferredScrollableViewportSize(prefDim);
		initColumns();
		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		popupListener = new Mouser();
		addMouseListener(popupListener);
		table.addMouseListener(popupListener);
		table.getParent().addMouseListener(popupListener);

		// enable the help system
		JHelpAction.enableHelp(this, "setuphosts");
		// Seeds the shared counter from existing names of the form "Host N". For example, "Host 2"
		// and "Host 5" give 5, so the next new host is "Host 6".
		if (ds.hosts.isEmpty()) {
			// no system currently defined
			hostValue = ds.hosts.size();
		} else {
			XML hostlist = setup.config.findElement("hosts");
			int hostcount = 0;
			while (hostcount < hostlist.getSize()) {
				XML h = hostlist.getElement(hostcount);
				// Names without a second space-separated part, such as "Gateway", leave the
				// counter alone. A non-numeric part, as in "Host x", raises it to at least the
				// host count.
				String hostName = h.getValue();
				try {
					String[] hostNameParts = hostName.split(" ");
					if (hostNameParts.length >= 2) {
						int hostNumber = Integer.parseInt(hostNameParts[1]);
						if (hostNumber > hostValue)
							hostValue = hostNumber;
					}
				} catch (PatternSyntaxException pe) {
					// Regex fails for invalid host names
					// set it to maximum
					hostValue = Math.max(hostValue, ds.hosts.size());
				} catch (NumberFormatException ne) {
					// In case of invalid numbers
					// set it to maximum
					hostValue = Math.max(hostValue, ds.hosts.size());
				} catch (ArrayIndexOutOfBoundsException ae) {
					// If only host is mentioned as such in the config.xml
					// set it to maximum
					hostValue = Math.max(hostValue, ds.hosts.size());
				}
				hostcount++;
			}
		}

	}

	/**
	 * A negative width sets only the preferred width, so -100 means 100 pixels and stays
	 * resizable. A positive width also fixes the maximum. The array length is the model's column
	 * count.
	 */
	private static final int[] colWidth = { -100,
											-100,
											-20,
											-40 };

	/**
	 * These indexes must follow the order of colWidth and of the HostColumns titles.
	 */
	private static final int COL_NAME = 0;

	private static final int COL_ADDRESS = 1;

	private static final int COL_PORT = 2;

	private static final int COL_CLOCKMASTER = 3;

	private MouseListener popupListener;

	/**
	 * Entitle the columns in the table, setting up the cell editors
	 */
	private void initColumns() {
		// A null tableChanged can make JTable rebuild its columns from the model, which drops the
		// widths, editors and renderer set here. That is why callers run this again after each
		// such call.
		TableColumn column = null;
		for (int i = 0; i < colWidth.length; i++) {
			column = table.getColumnModel().getColumn(i);
			if (colWidth[i] > 0) {
				column.setMaxWidth(colWidth[i]);
				column.setPreferredWidth(colWidth[i]);
			} else {
				column.setPreferredWidth(-colWidth[i]);
			}
		}
		// set up the column editors
		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_ADDRESS).setCellEditor(new DSTable.DSCellEditor(Setup.textFieldFactory(Setup.UC, 70)));
		cm.getColumn(COL_PORT)
				.setCellEditor(new DSTable.DSCellEditor(Setup.textFieldFactory(Setup.NUMERIC, 5)));
		cm.getColumn(COL_CLOCKMASTER).setCellEditor(new DefaultCellEditor(new JCheckBox()));
		cm.getColumn(COL_CLOCKMASTER).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				if (column != COL_CLOCKMASTER) return super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);
				// The cell value is always a Boolean for this column, as getValueAt returns. A new
				// check box is built for each painted cell.
				return new JCheckBox("", ((Boolean) value).booleanValue());
			}
		});
	}

	/**
	 * Handle actions taken from the menu on this page
	 */
	public void actionPerformed(ActionEvent e) {
		String event = e.getActionCommand();
		ds.log.fine("Processing " + event + " request");
		if (event.equals("menuNew")) {
			addHost(); // add a new host to the table
		} else if (event.equals("menuDelete")) {
			deleteHost(); // delete the selected (current) host from the table
		} else {
			// this should not happen
			ds.log.severe("Unknown menu action " + event);
		}
	}

	/**
	 * Lets the inner mouse listener register this page as the menu's action listener.
	 */
	private final SetupHosts sh = this;

	/**
	 * Mouse click; display the pop-up menu for the host table
	 */
	private final class Mouser extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Only right-clicks open the menu. The click may come from the page, the table or its
			// viewport, and the viewport's first child is the table.
			if (e.getButton() != MouseEvent.BUTTON3) return;
			Component s = (Component) e.getSource();
			Component x = s;
			if (x instanceof JViewport) x = ((JViewport) x).getComponent(0);
			if (!(x instanceof JTable)) return;
			mouseClick = new Point(e.getX(), e.getY());
			// rowAtPoint gives -1 below the last row. That leaves every item except menuNew
			// disabled, and deleteHost later ignores it.
			mouseRow = ((JTable) x).rowAtPoint(mouseClick);
			// build the pop-up menu
			int selected = mouseRow + 1;
			// HostMenu is a space-separated list of menu names, where "-" stands for a separator.
			String[] level1 = ds.getString("HostMenu").split(" ");
			JPopupMenu menu = new JPopupMenu();
			for (int i1 = 0; i1 < level1.length; i1++) {
				String mname = level1[i1];
				if (mname.equals("-")) {
					menu.add(new JSeparator());
				} else {
					JMenuItem menuItem = ds.buildMenu(mname, sh);
					if (!mname.equals("menuNew")) if (selected == 0) menuItem.setEnabled(false);
					menu.add(menuItem);
				}
			}
			menu.show(s, e.getX(), e.getY());
		}
	}

	/**
	 * Point at which the last mouse click occurred
	 */
	private Point mouseClick;

	/**
	 * Row on which the last mouse click occurred
	 */
	private int mouseRow = -1;

	/**
	 * Delete the currently selected host Only the last selected row in the JTable is considered;
	 * multiple selection has no effect. The row is removed from the JTable and also from the
	 * XML-style internal configuration document.
	 */
	private void deleteHost() {
		// Acts on the row under the last right-click, not on the table selection.
		if (mouseRow < 0) return;
		XML hostlist = setup.config.findElement("hosts");
		// Table rows map one-to-one onto the children of the hosts element, because DataModel
		// reads them by index.
		XML h = hostlist.getElement(mouseRow);
		String name = h.getValue();
		hostlist.removeElement(h);
		table.tableChanged(null);
		// The columns are set up again because the null event can rebuild them.
		initColumns();
		// if the clock master was the sub-system being deleted, change the
		// clock-master in the configuration.
		if ((setup.config.getAttribute("clock-master") != null) && setup.config
				.getAttribute("clock-master")
				.equals(name)) {
			// The first remaining host becomes clock master. If no hosts are left, the attribute
			// becomes the empty string.
			h = setup.config.findElement("hosts").getElement(0);
			if (h == null) {
				name = "";
			} else {
				name = h.getValue();
			}
			setup.config.setAttribute("clock-master", name);
		}
		setup.enableApply();
	}

	/**
	 * Internal counter used for generating names for newly added hosts
	 */
	private static int hostValue = 0;

	/**
	 * Add a new host to the server The host is added to the JTable as well as hosts defined in the
	 * internal XML-style configuration document. The new host is assigned an address of "" and a
	 * port of 3940. The host receives a default name of "Host" appended by a sequence number.
	 */
	private void addHost() {
		// Incremented before use, so after a reset the first new host is "Host 1".
		hostValue++;
		XML h = new XML("host");
		h.setAttribute("address", "");
		h.setAttribute("port", "3940");
		XML hosts = setup.config.findElement("hosts");
		hosts.addElement(h);
		h.setValue("Host " + hostValue);
		table.tableChanged(null);
		initColumns();
		setup.enableApply();
	}

	/**
	 * Apply changes to the set of hosts Take the set as defined by the JTable, and force the
	 * corresponding updates to internal data structures
	 */
	protected void apply() {
		// Removed hosts are deleted first, then the remaining table entries either update or are
		// added to the running hosts.
		XML realHosts = ds.config.findElement("hosts");
		XML newHosts = setup.config.findElement("hosts");
		XML rh = null;
		// Make a note of hosts that were removed
		Vector<String> removedHosts = new Vector<String>();
		for (int i = 0; i < realHosts.getSize(); i++) {
			rh = realHosts.getElement(i);
			boolean found = false;
			for (int j = 0; j < newHosts.size(); j++) {
				XML nh = newHosts.getElement(j);
				// sameHost also accepts a renamed entry, so renaming a host is not treated as a
				// delete plus an add.
				if (sameHost(rh, nh, realHosts, newHosts)) {
					found = true;
					break;
				}
			}
			if (!found) removedHosts.add(rh.getValue());
		}
		// Now delete the hosts from DataServer and configuration file
		if (!removedHosts.isEmpty()) {
			ds.deleteHost(removedHosts);
		}
		// Update the existing hosts or add the newly added hosts to DataServer
		Iterator<XML> newHostsIterator = newHosts.iterator();
		while (newHostsIterator.hasNext()) {
			XML nh = newHostsIterator.next();
			boolean found = false;
			for (int j = 0; j < realHosts.size(); j++) {
				rh = realHosts.getElement(j);
				if (sameHost(rh, nh, realHosts, newHosts)) {
					found = true;
					break;
				}
			}
			if (found) {
				updateHost(rh, nh);
			} else {
				// Removing through the iterator keeps the loop valid while the setup list shrinks.
				newHostsIterator.remove();
				ds.config.findElement("hosts").addElement(nh);
				try {
					ds.addHost(nh);
				} catch (IOException e) {
					// The host stays in ds.config even when starting it fails.
					e.printStackTrace();
				}
			}
		}
		// pick up possible change in the clock-master option
		String cm = setup.config.getAttribute("clock-master");
		// Copied unchanged, including a null or empty value.
		ds.config.setAttribute("clock-master", cm);
	}

	/**
	 * Trigger the help system for this panel/dialog
	 */
	@Override
	public void help() {
		HelpBroker helpBroker = JHelpAction.getHelpBroker();
		helpBroker.setCurrentID("setuphosts");
		helpBroker.setDisplayed(true);
	}

	/**
	 * Whether the table's host stands for the running host: the same address and port, and the same
	 * name, or a new name in place of one that has left the table
	 */
	private static boolean sameHost(XML rh, XML nh, XML realHosts, XML newHosts) {
		// Address and port must match, and both hosts need these attributes, which addHost always
		// sets. If the names differ, the pair counts as a rename only when the old name is gone
		// from the table and the new name is not already running. For example, live "Host 1" at
		// a:3940 and table-only "Lab" at a:3940 match.
		if (!rh.getAttribute("address").equals(nh.getAttribute("address"))
				|| !rh.getAttribute("port").equals(nh.getAttribute("port"))) return false;
		if (rh.getValue().equals(nh.getValue())) return true;
		for (XML h : newHosts)
			if (h.getValue().equals(rh.getValue())) return false;
		for (XML h : realHosts)
			if (h.getValue().equals(nh.getValue())) return false;
		return true;
	}

	/**
	 * Rename the running host that matches the existing definition, if its name has changed
	 */
	private void updateHost(XML rh, XML nh) {
		String oldName = rh.getValue();
		// Holds the hosts lock while walking the shared static iterator. Only the first server
		// with the old name is renamed, and the live config entry follows it.
		synchronized (DataServer.hosts) {
			DataServer.hostsIterator = DataServer.hosts.listIterator();
			while (DataServer.hostsIterator.hasNext()) {
				HostServer server = DataServer.hostsIterator.next();
				if (!server.getName().equals(oldName)) continue;
				String t = nh.getValue();
				if (!oldName.equals(t)) {
					server.setName(t);
					rh.setValue(t);
				}
				break;
			}
		}
	}

	/**
	 * This data model defines the JTable model for host names and their associated socket addresses.
	 */
	private class DataModel extends AbstractTableModel {

		public boolean isCellEditable(int row, int column) {
			return true;
		}

		public Object getValueAt(int row, int column) {
			XML h = setup.config.findElement("hosts").getElement(row);
			switch (column) {
				case COL_NAME :
					return h.getValue();
				case COL_ADDRESS :
					return h.getAttribute("address");
				case COL_PORT :
					return h.getAttribute("port");
				case COL_CLOCKMASTER : {
					String cm = setup.config.getAttribute("clock-master");
					if (cm == null) return Boolean.FALSE;
					return Boolean.valueOf(h.getValue().equals(cm));
				}
			}
			// Reached only for a column index outside 0 to 3.
			throw new ArrayIndexOutOfBoundsException(column);
		}

		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == COL_CLOCKMASTER) {
				return Boolean.class;
			} else {
				return String.class;
			}
		}

		public void setValueAt(Object aValue, int row, int column) {
			XML h = setup.config.findElement("hosts").getElement(row);
			String v = null;
			// Text columns are trimmed. The clock-master column receives a Boolean instead.
			if (column != COL_CLOCKMASTER) v = ((String) aValue).trim();
			switch (column) {
				case COL_NAME : {
					String n = h.getValue();
					// An unchanged value returns early, so Apply is not enabled.
					if (n.equals(v)) return;
					h.setValue(v);
					// fix the clock-master if necessary
					String clockMaster = setup.config.getAttribute("clock-master");
					// Keeps the clock master pointing at the host after it is renamed.
					if (clockMaster != null && clockMaster.equals(n)) {
						setup.config.setAttribute("clock-master", v);
					}
					break;
				}
				case COL_ADDRESS :
					if (h.getAttribute("address").equals(v)) return;
					h.setAttribute("address", v);
					break;
				case COL_PORT :
					if (h.getAttribute("port").equals(v)) return;
					h.setAttribute("port", v);
					break;
				case COL_CLOCKMASTER : {
					// Unticking is ignored, so the clock master can only be moved to another host,
					// never cleared here. Repainting the whole column clears the previous master's
					// box.
					if (!((Boolean) aValue).booleanValue()) return;
					setup.config.setAttribute("clock-master", h.getValue());
					TableModelEvent ev = new TableModelEvent(table.getModel(), 0, getRowCount() - 1,
							COL_CLOCKMASTER);
					table.tableChanged(ev);
					break;
				}
				default :
					throw new ArrayIndexOutOfBoundsException(column);
			}
			setup.enableApply();
		}

		public String getColumnName(int column) {
			return titles[column];
		}

		public int getColumnCount() {
			return colWidth.length;
		}

		public int getRowCount() {
			return setup.config.findElement("hosts").size();
		}
	}

}
