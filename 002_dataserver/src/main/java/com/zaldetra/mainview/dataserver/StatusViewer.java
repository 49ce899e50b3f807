/*
 * Shows a non-modal dialog listing every host in ds.hosts with its name, address, port, connection
 * status, connect time and level, and reads each cell from that list whenever the table asks. A
 * right-click on a row builds a pop-up menu from the StatusMenu resource. ds.buildMenu routes the
 * menu's items back to actionPerformed here, which deletes, retries or stops the host for the
 * clicked row, or for the selected row when the click fell below the rows. Stop and delete then
 * re-fire the table model, and so does the Refresh button. Closing the window, OK and Cancel all
 * go through finished, which clears ds.statusPage before disposing.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.VersionNumber;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.Simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Display status of DataServer and the various host systems that are
 * configured as data sources.
 * 
 */
public class StatusViewer extends JDialog 
						  implements ActionListener {

	private DataServer ds;
	private JTable data = new JTable();
	/**
	 * The model keeps no copy of the hosts; row count and cells follow ds.hosts as it stands when
	 * the table next queries the model.
	 */
	private HostModel model = new HostModel();
	private JScrollPane scroller;

	/**
	 * Static, so it is loaded from the StatusColumns resource by the first viewer built and shared
	 * by later ones; its length sets the model's column count.
	 */
	private static String[] columnNames = null; 
	
	/**
	 * Map the point on the StatusViewer where the right mouse button was pressed.
	 * This determines exactly which object the pop-up menu is to operate on
	 */
	private Point mouseClick = null;
	
	/**
	 * Row being processed
	 */
	private int mouseRow;
	
	/**
	 * This value is used in the pop-up menus, to supply this class object
	 * to the menu vector.
	 */
	private final StatusViewer sv = this;
	
	/**
	 * A negative entry sets only the preferred width, using its absolute value; a positive one
	 * would also cap the column at that width. The five entries size columns 0 to 4 and leave the
	 * level column at its default, so the model must have at least five columns.
	 */
	static final int[] cellWidth = { -300,
										-100,
										-50,
										-50,
										-120 };
	
	private static final int COL_NAME = 0;
	private static final int COL_ADDR = 1;
	private static final int COL_PORT = 2;
	private static final int COL_STATUS = 3;
	private static final int COL_TIME = 4;
	private static final int COL_LEVEL = 5;
	
	/**
	 * Create a new status viewer
	 * 
	 * @param us
	 *            data server
	 */
	public StatusViewer(DataServer us) {
		// Passing false makes the dialog non-modal, so the rest of the application stays usable
		// while it is open.
		super(us, false);
		ds = us;
		setName("Status");
		setTitle(ds.getString("StatusTitle"));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finished();
			}
		});
		if (columnNames == null) {
			String cNames = ds.getString("StatusColumns");
			columnNames = cNames.split(",");
		}
		Container cp = getContentPane();
		scroller = new JScrollPane(data);
		cp.add(scroller,BorderLayout.CENTER);
		// Every column reports String.class, so this renderer colours every cell.
		data.setDefaultRenderer(String.class,new HostRenderer());
		data.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		data.setSelectionForeground(Color.BLUE);
		data.setModel(model);
		ActionListener al = 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String cmd = e.getActionCommand();
					if (cmd.equalsIgnoreCase("OK")) {
						finished();
					} else if (cmd.equals("Cancel")) {
						finished();
					} else if (cmd.equals("Refresh")) {
						// Width setup runs again, then every cell is re-read from ds.hosts;
						// because the model caches nothing, this is the whole refresh.
						initColumnSizes();
						model.fireTableDataChanged();
					}
				}
			};
		MouseListener popupListener = new MouseAdapter() { 
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3) return;
                // A click on the empty viewport area below the rows arrives from the viewport, so
                // it is mapped to the table the viewport holds; clicks from elsewhere in the
                // dialog are dropped.
                Component s = (Component) e.getSource();
                Component x = s;
                if (x instanceof JViewport) x = ((JViewport) x)
                                        .getComponent(0);
                if (!(x instanceof JTable)) return;
                mouseClick = new Point(e.getX(),e.getY());
                mouseRow = ((JTable) x).rowAtPoint(mouseClick);
                // rowAtPoint gives -1 below the last row, which makes selected 0; the menu then
                // appears only if rows are selected. For example, with row 2 selected, a click
                // below the rows gives selected 1, and actionPerformed acts on row 2.
                int selected = mouseRow + 1;
                if (selected == 0) selected = data.getSelectedRowCount();
                // no rows selected; nothing to be done
                if (selected == 0) return;
                String[] level1 = ds.getString("StatusMenu").split(" ");
                JPopupMenu menu = new JPopupMenu();
                for (int i1 = 0; i1 < level1.length; i1++) {
                    String mname = level1[i1];
                    if (mname.equals("-")) {
                    	menu.add(new JSeparator());
                    } else {
                        // sv is passed because inside the adapter, this is the MouseAdapter; the
                        // item's events come back to StatusViewer.actionPerformed.
                        JMenuItem menuItem = ds.buildMenu(mname,sv);
                        menu.add(menuItem);
                        // Retry is greyed out for a connected host and Stop for a disconnected
                        // one; when the click fell below the rows, both stay enabled, since there
                        // is no row to check.
                        if(mname.equals("menuRetry")) {
                        	if(mouseRow >=0) {
	                        	if(ds.hosts.elementAt(mouseRow).isConnected()) {
		                        	menuItem.setEnabled(false);
	                        	}
                        	}
                        } else if(mname.equals("menuStop")){
                        	if(mouseRow >= 0) {
	                        	if(!ds.hosts.elementAt(mouseRow).isConnected()) {
		                        	menuItem.setEnabled(false);
	                        	}
                        	}
                        }
                    }
                }
                menu.show(s,e.getX(),e.getY());
			}
		};
		addMouseListener(popupListener); // make sure we get mouse info
		data.addMouseListener(popupListener);
		data.getParent().addMouseListener(popupListener);
		JPanel buttons = new JPanel();
		JButton bOK = new JButton(ds.getString("OK"));
		bOK.addActionListener(al);
		bOK.setActionCommand("OK");
		buttons.add(bOK);
		JButton bRefresh = new JButton(ds.getString("Refresh"));
		bRefresh.addActionListener(al);
		bRefresh.setActionCommand("Refresh");
		buttons.add(bRefresh);
		JButton bCancel = new JButton(ds.getString("Cancel"));
		bCancel.addActionListener(al);
		bCancel.setActionCommand("Cancel");
		buttons.add(bCancel);
		JHelpAction helpAction = JHelpAction.getShowIDInstance(ds.getString("Help"), "status");  // NON-NLS-1
		JButton bHelp = new JButton(helpAction);
		buttons.add(bHelp);
		cp.add(buttons,BorderLayout.SOUTH);
		// Default height grows by 18 pixels per host over a 94-pixel base, so three hosts give 640
		// by 148; ds.getSavedBounds receives the dialog only after these defaults are set.
		setBounds(0, 0, 640, 94 + (18 * ds.hosts.size()));
		// The model was set earlier, so the column model already holds the model's columns when
		// widths are applied.
		initColumnSizes(); // Set the column widths
		ds.getSavedBounds(this);
		JHelpAction.enableHelpKey(getRootPane(), "status"); // NON-NLS-1
	}

	private void initColumnSizes() {
		TableColumn column = null;
		for (int i = 0; i < cellWidth.length; i++) {
			column = data.getColumnModel().getColumn(i);
			if (cellWidth[i] > 0) {
				column.setMaxWidth(cellWidth[i]);
				column.setPreferredWidth(cellWidth[i]);
			} else {
				column.setPreferredWidth(-cellWidth[i]);
			}
		}
	}
	
	private void finished() {
		ds.statusPage = null;
		dispose();
	}

	/**
	 * Process events from the context menu for this window
	 */
	public void actionPerformed(ActionEvent e) {
		String event = e.getActionCommand();
		// a click outside the rows acts on the selected row
		int row = mouseRow >= 0 ? mouseRow : data.getSelectedRow();
		// Precondition: row must index ds.hosts. The menu only appears when a row was clicked or
		// some row is selected, and mouseRow keeps the last click.
		HostServer host = ds.hosts.elementAt(row);
		ds.log.fine("Processing " + event + " request");
		if (event.equals("menuDelete")) {
			deleteHost(host);
		} else if (event.equals("menuRetry")) {
			retryHost(host);
		} else if (event.equals("menuStop")){
			stopHost(host);
		}else {
			// this should not happen
			ds.log.severe("Unknown menu action " + event);
		}
	}
	
	/**
	 * Disconnect from a host
	 * @param host
	 */
	private void stopHost(HostServer host){
		// A host that is already disconnected is left alone, and the table is not refreshed.
		if(!host.isConnected())
			return;
		host.disconnect();
		this.initColumnSizes();
		model.fireTableDataChanged();
	}
	
	/**
	 * Try to reconnect a host
	 * @param host
	 */
	private void retryHost(HostServer host) {
		if(!host.isConnected()) {
			// Only a disconnected ServerWrapper is restarted, through its ticker; other HostServer
			// kinds are ignored. The table is not refreshed here.
			if (host instanceof ServerWrapper) {
				ServerWrapper hst = (ServerWrapper) host;
				hst.startTicker();
			}
		}
	}

	/**
	 * Delete a host that is defined to the data server.
	 * 
	 * @param host
	 *            system definition to be deleted
	 */
	private void deleteHost(HostServer host) {
		// Nothing changes unless the user answers Yes. The name is wrapped in a one-element vector
		// because ds.deleteHost takes a list of names, the same call SetupHosts.apply makes for
		// hosts dropped from its table.
		int r = JOptionPane.showConfirmDialog(this,ds.getString("confirmDelete",host.getName()),ds.getString("deleteTitle"),JOptionPane.YES_NO_OPTION);
		if(r==JOptionPane.YES_OPTION){
			Vector<String> deletedHost = new Vector<String>();
			deletedHost.add(host.getName());
			ds.deleteHost(deletedHost);
			initColumnSizes();
			model.fireTableDataChanged();
		}
	}
	
	/**
	 * This class defines how the values in the JTable
	 * will be calculated
	 */
	private class HostModel extends AbstractTableModel {

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Class<?> getColumnClass(int column) {
			return String.class;
		}
		
		public int getRowCount() {
			return ds.hosts.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Object getValueAt(int row, int col) {
			HostServer host = ds.hosts.elementAt(row);
			switch (col) {
				case COL_NAME:
					return host.getName();
				case COL_ADDR:
					return host.getAddr();
				case COL_PORT:
					return "" + host.getPort();
				case COL_STATUS:
					// Connected and functional gives the key connected, connected but not
					// functional gives notresponding, and anything else gives disconnected;
					// ds.getString then translates the key.
					String status = 
						host.isConnected() 
							? host.isFunctional()
								? "connected"
								: "notresponding"
							: "disconnected";
					return ds.getString(status);
				case COL_TIME:
					// Hosts that are not Simulator instances are cast to ServerWrapper. A
					// connectTime of 0 shows dashes; any other value is shown as a short date and
					// time in GMT, whatever the local zone.
					if (host instanceof Simulator) return "-----";
					if (((ServerWrapper) host).connectTime == 0L) {
						return "-----";
					} else {
						DateFormat df = DateFormat
								.getDateTimeInstance(
										DateFormat.SHORT,
										DateFormat.SHORT);
						df.setTimeZone(TimeZone.getTimeZone("GMT"));
						return df.format(new Date(
								((ServerWrapper) host).connectTime));
					}
				case COL_LEVEL: {
					VersionNumber hostLvl = host.getHostLvl();
					if(hostLvl == null)
						return " ";
					else
						return hostLvl.toString();
				}
				default:
					return "Error";
			}
		}
		
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}
	
	/**
	 * This class controls the presentation of the cells in the table
	 */
	private class HostRenderer extends DefaultTableCellRenderer 
                 				implements TableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, 
        		Object value, 
				 boolean isSelected, 
				 boolean hasFocus, 
				 int row, int column) {
		
			// The view row index is used directly against ds.hosts, and the background matches the
			// status column: white for connected, yellow for not responding, pink for
			// disconnected.
			HostServer host = ds.hosts.elementAt(row);
			JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// set color background on the row, based on whether the ServerWrapper is active or not
			comp.setBackground(host.isConnected()
								? host.isFunctional()
										? Color.WHITE
										: Color.YELLOW
								: Color.PINK);
			return comp;
		}	
	}
	
}
