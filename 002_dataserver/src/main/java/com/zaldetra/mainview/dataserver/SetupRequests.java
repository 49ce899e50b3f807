/*
 * Drives a two-pane setup panel: a lazily loaded tree on the left (product, system, target, view,
 * field) and a table of the requests attached to the selected fields on the right. tabSelected
 * rebuilds the upper tree levels from the host targets. Expanding a target or view replaces its
 * DUMMY placeholder child with views or fields fetched over a live conversation. Right-clicks go
 * through Mouser, which records mouseClick and mouseNode and builds a popup whose commands come
 * back to actionPerformed to add, delete or reschedule requests, or to customize and delete user
 * views. Edits change elements of setup.config, and apply later merges that config into the
 * running ds.config while keeping the last-recorded attribute of unchanged requests.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.dataserver.FieldNode.NodeType;
import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.ConversationEvent;
import com.zaldetra.mainview.nvbapi.ConversationListener;
import com.zaldetra.mainview.nvbapi.ConversationStatusEvent;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.LiveConv;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class represents the "requests" panel of the configuration page on the
 * console. This is the panel that manages all of the actual requests for
 * DataServer.
 */
public class SetupRequests extends SetupPage implements ActionListener,
		TreeSelectionListener {
	/**
	 * Maps each service point to its host list; it is fetched again from the DataServer every time
	 * the tab is selected.
	 */
	private Hashtable<ServicePoint, Vector<HostServer>> targets;
	/**
	 * Point of the last right-click, in the coordinates of the component that was clicked;
	 * editSchedule and deleteRequest use it to find the table row.
	 */
	private Point mouseClick;
	/**
	 * Request elements shown as table rows; valueChanged replaces the whole vector with the
	 * requests common to all selected fields.
	 */
	private Vector<XML> requests = new Vector<XML>(5);

	protected JTree fieldPane;
	protected FieldNode root;
	private JTable requestPane;
	private AbstractTableModel reqModel;
	/**
	 * Lets the inner Mouser pass this panel to buildMenu as the listener for popup items.
	 */
	private final SetupRequests sr = this;
	/**
	 * Tree node under the last right-click in the tree; it is null after a right-click in the
	 * table, and the view commands then do nothing.
	 */
	private FieldNode mouseNode;
	/**
	 * Choices for the schedule column editor, rebuilt by refreshTable: index 0 is blank, index 1
	 * is the label that reqUpd treats as a request for a new schedule, and every defined schedule
	 * name follows.
	 */
	private String[] schList = null;
	
	/**
	 * Sampling intervals offered by verifySampling; the leading blank entry means the view is left
	 * without one.
	 */
	private static final String[] sampleList = { " ",
							"15", "30", "60", "120", "360", "1440", }; 
	
	/**
	 * Negative widths set only a preferred width, so the three columns start at 100, 20 and 40
	 * pixels and stay resizable.
	 */
	private static final int[] requestColumns = new int[] { -100, -20, -40 };
	private static final Dimension prefDim = new Dimension(300, 200);

	/**
	 * Column indexes of the request table, shared by RequestModel, refreshTable and setValueAt.
	 */
	private static final int COL_EXIT = 0;
	private static final int COL_MINROWS = 1;
	private static final int COL_SCHEDULE = 2;
	
	/**
	 * Indexed by NodeType ordinal in FieldRenderer; an entry stays null when no name is given for
	 * it.
	 */
	Icon icons[] = new Icon[5];
	String[] iconNames = new String[] { "plexmap.gif", "bmcflag.gif",
			"system.gif", "green.gif", "tinyview.gif", };
	
	/**
	 * Builds both panes; the tree starts as a lone root labelled Loading and is filled when
	 * tabSelected runs.
	 */
	public SetupRequests(DataServer us, Setup su) {
		super(us, su);

		// The tree takes the left cell and the request table the right one, in the order they are
		// added below.
		setLayout(new GridLayout(1, 2));

        // One listener instance serves the panel, tree, table and table viewport, so every
        // right-click shares mouseClick and mouseNode.
        MouseListener popupListener =  new Mouser();
        
        addMouseListener(popupListener);
        
		for (int i = 0; i < icons.length; i++) {
			if (iconNames[i] == null) {
				continue;
			}

			icons[i] = makeIcon(iconNames[i]);
		}
		fieldPane = new JTree();
		root = new FieldNode(NodeType.ROOT);
		root.name = ds.getString("Loading");

		fieldPane.setModel(new DefaultTreeModel(root));
		fieldPane.setCellRenderer(new FieldRenderer());
		fieldPane.addMouseListener(popupListener);
		fieldPane.addTreeSelectionListener(this);
		fieldPane.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) {
				TreePath path = event.getPath();
				FieldNode node = (FieldNode) path.getLastPathComponent();
				// An unloaded target or view holds a single DUMMY child so the tree draws an
				// expand handle; any other child count, or a lone real child, means it was loaded
				// already.
				if (node.getChildCount() != 1) { // If we've already expanded
													// this node, don't do it
													// again.
					return;
				}

				node = (FieldNode) node.getChildAt(0);
				if (node.type == NodeType.DUMMY) {
					expandTree(path);
				}
			}

			/**
			 * @see javax.swing.event.TreeWillExpandListener#treeWillCollapse(javax.swing.event.TreeExpansionEvent)
			 */
			public void treeWillCollapse(TreeExpansionEvent event) {
			}

		});

		reqModel = new RequestModel();
		requestPane = new JTable(reqModel);
		requestPane.addMouseListener(popupListener);

		requestPane.setPreferredScrollableViewportSize(prefDim);

		JScrollPane pane = new JScrollPane(fieldPane,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(pane);
		add(new JScrollPane(requestPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		// The table's parent is the scroll pane's viewport, so right-clicks on the empty space
		// below the rows still reach Mouser, which maps the viewport back to the table.
		requestPane.getParent().addMouseListener(popupListener);

	}

	/**
	 * Replaces the placeholder children of a target or view with real ones loaded over a
	 * conversation; a node of any other type is just emptied. A load failure is logged and leaves
	 * the node without children, and the previous cursor is restored in every case.
	 */
	private void expandTree(TreePath path) {
		FieldNode node = (FieldNode) path.getLastPathComponent();
		node.removeAllChildren();

		Cursor before = setup.getCursor();
		setup.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		if (node.type == NodeType.TARGET) {
			try {
				loadViews(node, ds.views, ds.targets, setup.config);
			} catch (IOException ex) {
				ds.log.severe("Unable to load views for " + node.name + ": "
						+ ex);
			}
		} else if (node.type == NodeType.VIEW) {
			try {
				loadFields(node, ds.targets);
			} catch (IOException e) {
				ds.log.severe("Unable to load Fields for " + node.name + ": "+ e);
			}
		}

		setup.setCursor(before);
	}

	/**
	 * Turns the local-date (year-month-day) and local-time (hours:minutes:seconds:hundredths)
	 * attributes into epoch milliseconds in the default time zone; a missing attribute or a wrong
	 * part count yields 0. Example: "01:02:03:45" gives ((1*60+2)*60+3)*100+45 = 372345
	 * hundredths, times 10 = 3723450 ms added to that day's midnight.
	 */
	private static long convertTime(XML d) {
		String date = d.getAttribute("local-date");
		if (date == null) {
			return 0;
		}
		String time = d.getAttribute("local-time");
		if (time == null) {
			return 0;
		}
		String[] parse = date.split("-");
		if (parse.length != 3) {
			return 0;
		}
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
		// year Y, month M, day D becomes (Y-1900, M-1, D) at local midnight; non-numeric parts
		// throw NumberFormatException to the caller.
		Date temp = new Date(Integer.parseInt(parse[0]) - 1900, Integer
				.parseInt(parse[1]) - 1, Integer.parseInt(parse[2]));
		parse = time.split(":");
		if (parse.length != 4) {
			return 0;
		}
		long millis = Long.parseLong(parse[0]) * 60;
		millis = (millis + Long.parseLong(parse[1])) * 60;
		millis = (millis + Long.parseLong(parse[2])) * 100;
		millis = (millis + Long.parseLong(parse[3])) * 10;
		millis += temp.getTime();
		return millis;
	}

	/**
	 * Fills a VIEW node with FIELD children: selects the view on a conversation, reads its field
	 * map, samples one row to obtain the interval and history symbols, and creates one field per
	 * map entry. After each call, any status messages are shown as an error dialog titled with the
	 * step that produced them.
	 */
	public static void loadFields(FieldNode node,
			Hashtable<ServicePoint, Vector<HostServer>> targets)
			throws IOException {
		LiveConv conv = null;
		ServicePoint targ = node.servicePoint;
		MessageListener listener;
		XML resp;
		conv = (LiveConv)conversationFactory(targ, targets);

		listener = new MessageListener();
		conv.addListener(listener);
		
		ViewDefinition vdef = new ViewDefinition(node.name);
		// User views are selected with their own stored definition, while built-in views are
		// selected by name only.
		if (node.user){
			vdef = node.getUserObject();
		}

		conv.viewSet(vdef, false);
		processMessages("Requesting view " + vdef.getName(), listener);
		resp = conv.mapGet();		// This will refresh the field list
		processMessages("Loading view " + vdef.getName(), listener);
		XML d = conv.dataGet(Conversation.MAPPED, "1", "1");
		processMessages("Sampling view " + vdef.getName(), listener);
		String t1 = conv.extractSymbol("NtvlMins");
		processMessages("Timing view " + vdef.getName(), listener);
		// NtvlMins is parsed as hexadecimal, so "0F" gives 15 and "3C" gives 60; an empty symbol
		// leaves node.interval unchanged.
		if (t1.length() > 0) {
			node.interval = Integer.valueOf(t1.trim(), 16).intValue();
		}
		// Intervals above 60 minutes become 0, so "78" (120) counts as no interval.
		if (node.interval > 60) {
			node.interval = 0;
		}
		long time = convertTime(d);
		if (time == 0) {
			time = (new Date()).getTime() + conv.getHost().timeDelta;
		}
		conv.timeSet("*", "*", "2", "intervals");
		d = conv.dataGet(Conversation.MAPPED, "1", "1");

		String reqhist = conv.extractSymbol("ReqHist");
		// A ReqHist of "N" marks the view real-time by forcing its interval to 0, which makes
		// addRequest ask for a sampling interval.
		if (reqhist.trim().compareToIgnoreCase("N") == 0) {
			node.interval = 0;
			node.realTimeView = "Y";
		}

		for (int ri = 0; ri < resp.size(); ri++) {
			XML el = resp.getElement(ri);
			// The description is hdr1 followed by hdr2, trimmed, with trailing dashes removed
			// before escaping, so "CPU Busy--" becomes "CPU Busy"; a description left empty is
			// shown as "N/A".
			String desc = el.findElement("hdr1").getValue()
					+ el.findElement("hdr2").getValue();
			desc = desc.trim();
			while (desc.endsWith("-")) {
				desc = desc.substring(0, desc.length() - 1);
			}
			desc = XMLSpecialCharacterConverter(desc);
			if (desc.length() > 0) {
				FieldNode fld = new FieldNode(targ, el.getAttribute("name"),
						NodeType.FIELD);
				node.add(fld);
				fld.setDescription(desc);
				// Each field inherits the view's interval, and addRequest checks that value before
				// asking for sampling.
				fld.interval = node.interval;
			} else {
				FieldNode fld = new FieldNode(targ, el.getAttribute("name"),
						NodeType.FIELD);
				node.add(fld);
				fld.setDescription("N/A");
				fld.interval = node.interval;
			}
		}
	}

	/**
	 * Escapes the five XML special characters as entities and copies all other characters
	 * unchanged; "a<b & c" becomes "a&lt;b &amp; c", and an empty string stays empty. Because & is
	 * escaped as well, text that already contains entities is escaped a second time.
	 */
	public static String XMLSpecialCharacterConverter (String Text){
		StringBuilder result = new StringBuilder();
	    StringCharacterIterator iterator = new StringCharacterIterator(Text);
	    char character =  iterator.current();
	    while (character != CharacterIterator.DONE ){
	      if (character == '<') {
	        result.append("&lt;");
	      }
	      else if (character == '>') {
	        result.append("&gt;");
	      }
	      else if (character == '\"') {
	        result.append("&quot;");
	      }
	      else if (character == '\'') {
	        result.append("&#039;");
	      }
	      else if (character == '&') {
	         result.append("&amp;");
	      }
	      else {
	        //the char is not a special one
	        //add it to the result as is
	        result.append(character);
	      }
	      character = iterator.next();
	    }
	    return result.toString();
	  }
	
	/**
	 * Accept a status event, and cache the messages.
	 */
	private static class MessageListener implements ConversationListener {
		/**
		 * Holds only the most recent status event's messages; an earlier batch is overwritten if
		 * processMessages has not read it yet.
		 */
		String[] messages;

		public MessageListener() {
			messages = null;
		}

		public void eventPerformed(ConversationEvent event) {
			if (event instanceof ConversationStatusEvent) {
				ConversationStatusEvent status = (ConversationStatusEvent) event;
				messages = status.getMessages();
			}
		}

		public String[] getMessages() {
			return messages;
		}
	}

	/**
	 * Reads and clears the listener's messages so each batch is reported once, then shows a
	 * non-empty batch as one error dialog with one message per line; a null or empty batch shows
	 * nothing.
	 */
	private static void processMessages(String title,
			MessageListener listener) {
		String[] messages = listener.getMessages();
		listener.messages = null;
		if (messages == null) {
			return;
		}
		if (messages.length == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer(200);
		for (String m : messages) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(m);
		}

		JOptionPane.showMessageDialog(null, sb.toString(), title,
				JOptionPane.ERROR_MESSAGE);
		messages = null;
	}

	/**
	 * Rebuilds a TARGET's view list: user views first through loadUserViews, then one VIEW node
	 * for each row of the host's "views" table that belongs to this target's product. Each view
	 * gets its sampling interval from the config and a DUMMY child, so its fields load on first
	 * expansion.
	 */
	@SuppressWarnings("unchecked")
	public static void loadViews(FieldNode node, TreeSet<ViewDefinition> userViews,
			Hashtable<ServicePoint, Vector<HostServer>> targets, XML config)
			throws IOException {
		ServicePoint targ = node.servicePoint;
		loadUserViews(node, userViews, config);
		
		Conversation conv = conversationFactory(targ, targets);

		conv.viewSet("views", false);
		XML resp = conv.dataGet(Conversation.TAGGED, "1", "max");
		// The response is handled as a list of rows, each row itself a list of cells.
		List<XML> rows = (Vector<XML>) resp; // cheat!
		List<XML> eleList = (Vector<XML>) rows.get(0); // Again, cheat
		for (int ri = 0; ri < rows.size(); ri++) {
			XML row = rows.get(ri);
			eleList = row;
			String name = null;
			String prod = null;
			String desc = null;

			// Only cells 0 (name), 1 (product) and 3 (description) are kept; cell 2 is read and
			// ignored.
			for (int ei = 0; ei < 4; ei++) {
				String val = eleList.get(ei).getValue().trim();
				switch (ei) {
				case 0:
					name = val;
					break;
				case 1:
					prod = val;
					break;
				case 3:
					desc = val;
					break;
				}
			}
			boolean valid = true;
			// A row fits when its product equals the target's, is "=", or is one of the two
			// product codes accepted in place of each other; names starting with "EZ" are always
			// left out.
			if (!prod.equals(targ.product) && !prod.equals("=")) {
				valid = false;
				if (prod.equals("MVMVS") && targ.product.equals("CMF")) {
					valid = true;
				}
				if (prod.equals("CMF") && targ.product.equals("MVMVS")) {
					valid = true;
				}
			}
			if (name.startsWith("EZ")) {
				valid = false;
			}
			if (valid) {
				FieldNode vn = new FieldNode(targ, name, NodeType.VIEW);
				vn.user = false;
				vn.setDescription(desc);
				vn.sampling = findSampling(targ, name, config);
				ViewDefinition vdef = new ViewDefinition(vn.name);
				vdef.setProduct(targ.product);
				vdef.descData = desc;
				// The definition stored here is what loadFields, customizeView and deleteUserView
				// read back from the node.
				vn.setUserObject(vdef);
				node.add(vn);
				vn.add(new FieldNode(NodeType.DUMMY));
			}
		}
	}
	
    // User defined views appear at the top of the list
	private static void loadUserViews(FieldNode node, TreeSet<ViewDefinition> userViews, XML config){
		if (node.type != NodeType.TARGET){
			throw new IllegalArgumentException("Node is not a TARGET");
		}
		// Eliminate all user views. 
		while (node.getChildCount() > 0){
			FieldNode old = (FieldNode)node.getChildAt(0);
			if (old.user == false){
				break;
			}
			node.remove(0);
		}
		int insertionPoint = 0;
		ServicePoint targ = node.servicePoint;
		
		/*
		 * Load user defined views. 
		 */
		if (userViews != null){
			for (ViewDefinition vdef: userViews){
				// Unlike loadViews, only an exact product match counts here.
				if (!vdef.getProduct().equals(targ.product)) {
					continue;
				}
				FieldNode vn = new FieldNode(targ, vdef.getName(), NodeType.VIEW);
				vn.user = true;
				if (vdef.isCustom) vn.customized = true;
				vn.setDescription(vdef.descData);
				vn.sampling = findSampling(targ, vn.name, config);
				vn.setUserObject(vdef);
				node.insert(vn, insertionPoint++);
				vn.add(new FieldNode(NodeType.DUMMY));
			}
		}
	}
	
	/**
	 * Opens a conversation on the first connected host in the service point's host list, taken in
	 * list order, and points it at that service point. Throws IOException when the service point
	 * is unknown or no host is connected.
	 */
	public static Conversation conversationFactory(ServicePoint sp,
			Hashtable<ServicePoint, Vector<HostServer>> targets)
			throws IOException {
		Vector<HostServer> h = targets.get(sp);
		if (h == null) {
			throw new IOException("Service Point " + sp.description + "not found");
		}
		for (int i = 0; i < h.size(); i++) {
			HostServer host = h.elementAt(i);
			if (host.isConnected()) {
				Conversation conv = host.conversationFactory();
				conv.access(sp);
				return conv;
			}
		}
		throw new IOException("All hosts disconnected");
	}

	/**
	 * Looks up a view's configured interval by matching the target's context, system and server,
	 * then the product name, then the view name. Returns 0 when nothing matches or the view has no
	 * interval attribute; a matching view with interval="15" yields 15.
	 */
	private static int findSampling(ServicePoint targ, String name, XML config) {
		XML tgts = config.findElement("targets");

		for (int i = 0; i < tgts.size(); i++) {
			XML target = tgts.elementAt(i);
			if (!target.getAttribute("context").equals(targ.context)) {
				continue;
			}
			if (!target.getAttribute("system").equals(targ.system)) {
				continue;
			}
			if (!target.getAttribute("server").equals(targ.server)) {
				continue;
			}
			for (int j = 0; j < target.getSize(); j++) {
				XML product = target.getElement(j);
				if (!product.getAttribute("name").equals(targ.product)) {
					continue;
				}

				for (int k = 0; k < product.getSize(); k++) {
					XML view = product.getElement(k);
					if (view.getAttribute("name").equals(name)) {
						String intv = view.getAttribute("interval");
						if (intv == null) {
							return 0;
						}
						return Integer.parseInt(intv);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Walks from the root down to a named view, expanding placeholder levels on the way, then
	 * selects that view's fields whose names appear in fieldList and scrolls to them. Each level
	 * is matched by node type: product against PRODUCT, context against TARGET, system against
	 * SYSTEM, and view against VIEW. If a level has no match, it logs the failure and returns
	 * without changing the selection.
	 */
	public void editRequest(String product, String context, String system,	String view, String[] fieldList) {
		FieldNode fn = root;
		FieldNode t = fn;
		boolean gotView = false;
		
		while (!gotView) {
 			// Expanding here fires treeWillExpand, which swaps a DUMMY child for real children
 			// before they are searched.
 			checkForDummy(fn);
			boolean gotit = false;
			for (int j = 0; j < fn.getChildCount(); j++) {
				t = (FieldNode) fn.getChildAt(j);
				switch (t.type) {
				case PRODUCT:
					if (t.name.equals(product)) {
						gotit = true;
					}
					break;
				case TARGET:
					if (t.name.equals(context)) {
						gotit = true;
					}
					break;
				case SYSTEM:
					if (t.name.equals(system)) {
						gotit = true;
					}
					break;
				case VIEW:
					if (t.name.equals(view)) {
						gotit = true;
						gotView = true;
					}
					break;
				case DUMMY:
					fn.remove(j);
					j--;
					break;
				}
				if (gotit) {
					fn = t;
					checkForDummy(fn);
					break;
				}
			}
			if (!gotit) {
				ds.log.severe("Unable to find node under " + fn.name);
				return;
			}
		}

		int[] selectees = new int[fieldList.length];
		FieldNode scrollee = null;

		for (int i = 0; i < fn.getChildCount(); i++) {
			t = (FieldNode) fn.getChildAt(i);
			for (int j = 0; j < fieldList.length; j++) {
				if (t.type == NodeType.DUMMY) {
					fn.remove(j);
					j--;
				} else if (fieldList[j].equals(t.name)) {
					// Tree row numbers are valid only because the path to the view was expanded
					// above; each entry sits at the position of its name in fieldList.
					selectees[j] = fieldPane.getRowForPath(new TreePath(t
							.getPath()));
					scrollee = t;
					break;
				}
			}
		}
		if (scrollee == null) {
			scrollee = fn;
		}
		TreeNode[] rn = ((DefaultTreeModel) fieldPane.getModel())
				.getPathToRoot(scrollee);
		TreePath path = new TreePath(rn);
		fieldPane.makeVisible(path);
		Rectangle bounds = fieldPane.getPathBounds(path);

		// Shifting the rectangle down by four row heights makes scrollRectToVisible bring the rows
		// below the target into view as well; with 16-pixel rows the shift is 64 pixels.
		if (bounds != null) {
			bounds.y += bounds.height * 4;
			fieldPane.scrollRectToVisible(bounds);
		}
		fieldPane.setSelectionRows(selectees);
	}

	/**
	 * Check to see if this branch of the tree needs an actual expansion
	 * @param fn
	 */
	private void checkForDummy(FieldNode fn) {
		// Only a lone DUMMY child triggers expandPath, which loads the node through
		// treeWillExpand; loaded or empty nodes are left alone.
		if (fn.getChildCount() == 1) {
			FieldNode t = (FieldNode) fn.getChildAt(0);
			if (t.type == NodeType.DUMMY) {
				fieldPane.expandPath(new TreePath(fn.getPath()));
			}
		}
		
	}
	
	// Set the column widths
	private void initColumnSizes(JTable display, int[] cellWidth) {
		TableColumn column = null;
		for (int i = 0; i < cellWidth.length; i++) {
			column = display.getColumnModel().getColumn(i);
			// A positive width fixes both the maximum and the preferred width; a negative one sets
			// only the preferred width to its magnitude and leaves the column resizable.
			if (cellWidth[i] > 0) {
				column.setMaxWidth(cellWidth[i]);
				column.setPreferredWidth(cellWidth[i]);
			} else {
				column.setPreferredWidth(-cellWidth[i]);
			}

		}

		return;
	}

	/**
	 * We become active -- rebuild the tree
	 */
	protected synchronized void tabSelected() {

		// With no active host the tree is left as it is and only the root label changes.
		if (ds.getActiveHostCount() == 0) {
			root.name = ds.getString("NoHost");
			return;
		}

		root.name = ds.getString("Loading");
		setup.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ds.lastHostPoll = 0;
		targets = ds.getTargets();

		// The whole tree is rebuilt, so loaded views and fields are discarded and load again on
		// expansion.
		root.removeAllChildren();
		buildTree(root, targets);
		
		((DefaultTreeModel) fieldPane.getModel()).reload();
		fieldPane.expandPath(new TreePath(root));
		// The root is hidden and its children get handles, so products appear as the top-level
		// rows.
		fieldPane.setRootVisible(false);
		fieldPane.setShowsRootHandles(true);
		
		setup.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Make sure the tree has all of the necessary levels under the root node
	 */
	public static void buildTree(FieldNode root, Hashtable<ServicePoint, Vector<HostServer>> targets) {
		FieldNode ctx = null;
		Enumeration<ServicePoint> targetsp = targets.keys();

		while (targetsp.hasMoreElements()) {
			// For each service point, findNode finds or creates the PRODUCT node, then the SYSTEM
			// node, then the TARGET node on its path, so service points that share a product or
			// system share those nodes.
			ServicePoint sp = targetsp.nextElement();
			ctx = null;

			ctx = findNode(root, sp, NodeType.PRODUCT);
			ctx = findNode(ctx, sp, NodeType.SYSTEM);
			ctx = findNode(ctx, sp, NodeType.TARGET);

			// A newly created target gets a DUMMY child so its views load on first expansion; a
			// target that already has children keeps them.
			if (ctx.getChildCount() == 0) {
				ctx.add(new FieldNode(NodeType.DUMMY));
			}
		}

	}

	/**
	 * The "Apply" button was pressed. Merge the edited configuration into the
	 * running one.
	 */
	protected void apply() {
		apply(ds, setup.config);
	}

	/**
	 * We have apply duties -- given an XML representation of the config,
	 * integrate what is there with what the user just did, retaining the
	 * existing last-recorded attributes in the requests.
	 */
	protected static void apply(DataServer ds, XML cfg) {
		// Moves the edited targets and schedules from cfg into the running ds.config. Each edited
		// request takes last-recorded from an equal running request, empty targets are dropped,
		// and the edited targets element replaces the running one. Only schedule definitions named
		// by some request are kept.
		XML currTarg = ds.config.findElement("targets");
		XML newTarg = cfg.findElement("targets");

		// Walking backwards means removing an empty target does not skip the entry that follows
		// it.
		for (int i = newTarg.size()-1; i >= 0 ; i--) {
			XML nt = newTarg.get(i);
			applyTarget(nt, currTarg);
			if (nt.size() == 0) {
				newTarg.remove(nt);			// If there's nothing there, remove it.
			}
		}
		// From here newTarg belongs to ds.config, and cfg no longer holds a targets element.
		ds.config.remove(currTarg);
		cfg.remove(newTarg);
		ds.config.add(newTarg);
		
		// Now do the schedules
		Hashtable<String, String> schHash = new Hashtable<String, String>(10);
		// Collects each distinct schedule name used by any request; the nesting is target,
		// product, view, field, request.
		for (int i = 0; i < newTarg.size(); i++) {
			List<XML> pl = (List<XML>)newTarg.get(i);
			for (XML prod : pl) {
				List<XML> vl = (List<XML>)prod;
				for (XML view : vl) {
					List<XML> fl = (List<XML>)view;
					for (XML field : fl) {
						List<XML> rl = (List<XML>)field;
						for (XML request: rl) {
							String sch = request.getAttribute("schedule");
							if (sch != null) {
								schHash.put(sch, "");
							}
						}
					}
				}
			}
		}
			
		List<XML> currentScheduleList = ds.config.findElement("schedules");
		List<XML> newScheduleList = cfg.findElement("schedules");
		
		// The running schedule list is emptied and refilled only with definitions taken from cfg,
		// so schedules that no request names are dropped.
		currentScheduleList.clear();
		
		Enumeration<String> se = schHash.keys();
		while (se.hasMoreElements()) {
			String sn = se.nextElement();
			// A definition that is moved over is removed from cfg's list. A name is logged as
			// undefined only when the scan reaches the last entry without a match, so nothing is
			// logged when that list is empty.
			for (int i = 0; i < newScheduleList.size(); i++) {
				XML sch = newScheduleList.get(i);
				if (sch.getValue().equals(sn)) {
					newScheduleList.remove(i);
					i--;
					currentScheduleList.add(sch);
					break;
				} else if (i == newScheduleList.size() - 1) {
					ds.log.severe("Unable to define schedule " + sn);
				}
			}
		}
	}

	/**
	 * Finds the running target with the same context, system and server, merges each edited
	 * product against it, and removes products that end up empty. currp stays null for a target
	 * that is new, and applyProduct accepts null.
	 */
	private static void applyTarget(XML nt, List<XML> currTarg) {
		List<XML> newp = (List<XML>)nt;
		List<XML> currp = null;	// not there, yet

		for (XML ct : currTarg) {
			if (!ct.getAttribute("context").equals(
					nt.getAttribute("context"))) {
				continue;
			}
			if (!ct.getAttribute("system").equals(
					nt.getAttribute("system"))) {
				continue;
			}
			if (!ct.getAttribute("server").equals(
					nt.getAttribute("server"))) {
				continue;
			}
			currp = ct;
			break;
		}
			
		// Merge the current set in
		Iterator<XML> newpi = newp.iterator();
		while (newpi.hasNext()) {
			XML np = newpi.next();
			
			applyProduct(np, currp);

			if (np.size() == 0) {
				newpi.remove(); // Don't put empty products in XML tree
			}
		}
	}

	@SuppressWarnings("unchecked")
	static void applyProduct(XML np, List<XML> currp) {
		// Pairs the edited product with the running product of the same name (none when currp is
		// null), merges each view, and removes views left empty.
		List<XML> newv = (List<XML>)np;
		List<XML> currv= null;

		if(currp != null){
			for (XML cp : currp) { // for every prod in current config
				if (!cp.getAttribute("name").equals(
						np.getAttribute("name"))) {
					continue;
				}
				currv = cp;
				break;
			}
		}
		
		// Merge the current set in
		Iterator<XML> newvi = newv.iterator();
		while (newvi.hasNext()) {
			XML nv = newvi.next();
			applyView(nv, currv);
			if (nv.size() == 0) { // If there's nothing in this view
				newvi.remove(); // Don't put it in
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void applyView(XML nv, List<XML> currv) {
		// Pairs the edited view with the running view of the same name and merges each field
		// against it; fields are merged only when such a view list exists, and fields left empty
		// are removed.
		List<XML> newf = (List<XML>)nv;
		XML cv = null;

		List<XML> currf = null;

		if (currv != null) {
			for (int l = 0; l < currv.size(); l++) {
				cv = currv.get(l);
				if (!cv.getAttribute("name").equals(
						nv.getAttribute("name"))) {
					continue;
				}
				currf = cv;
				break;
			}
			String intv = nv.getAttribute("interval");
			if (intv != null) {
				cv.setAttribute("interval", intv);
			}

		}
		// Merge the current set in
		Iterator<XML> newfi = newf.iterator(); // for every field currently in
												// new request tree
		while (newfi.hasNext()) {
			XML nf = newfi.next();
			if (currf != null) {
				applyField(nf, currf);
			}
			if (nf.size() == 0) { // If there's nothing in this field
				newfi.remove(); // DO NOT put it in
			}
		}
	}

	/**
	 * Finds the running field with the same name and, for each edited request, copies
	 * last-recorded from an equal running request; a field that is new to the running config is
	 * left as it is.
	 */
	private static void applyField(XML nf, List<XML> currf) {
		List<XML> newr = (List<XML>)nf;
		List<XML> currr = null;

		for (XML cf : currf) { // for every field in current config
			if (!cf.getAttribute("name").equals(
					nf.getAttribute("name"))) {
				continue;
			}
			currr = cf;
			break;
		}
		// currr now points to the request list, or null if this is a new
		// field
		if (currr == null) {
			return;
		}

		for (int m = 0; m < newr.size(); m++) {
			XML nr = newr.get(m);
			applyRequest(currr, nr);
		}
	}

	/**
	 * Only the first equal running request supplies last-recorded; if it has none, nr keeps its
	 * own value.
	 */
	private static void applyRequest(List<XML> currr, XML nr) {
		for (XML cr : currr) {
			if (requestsEqual(cr, nr)) {
				String t = cr.getAttribute("last-recorded");
				if (t != null) {
					nr.setAttribute("last-recorded", t);
				}
				break;
			}
		}
	}

	/**
	 * Finds the child of org that matches sp at level typ, inserting a new one where needed so
	 * that children already ordered by compare stay ordered. The scan stops at the first child
	 * comparing 0 or above: for results -1, -1, 1 the new node goes in at index 2, and when all
	 * results are negative it is appended. Any child of another type throws IllegalStateException.
	 */
	public static FieldNode findNode(FieldNode org, ServicePoint sp,
			NodeType typ) {
		FieldNode node = null;
		int test;
		int where;
		boolean found = false;

		for (where = 0; where < org.getChildCount(); where++) {
			node = (FieldNode) org.getChildAt(where);
			if (node.type != typ) {
				throw new IllegalStateException("Node under " + org.name
						+ " was " + node.type + ", not " + typ);
			}
			test = node.compare(sp, typ);
			if (test == 0) {
				found = true;
			}
			if (test >= 0) {
				break;
			}
		}
		if (!found) {
			node = new FieldNode(sp, typ);
			org.insert(node, where);
		}

		return node;
	}

	/**
	 * Returns the selected nodes of the given type in selection-row order and skips the rest; the
	 * result is empty when nothing is selected.
	 */
	private Vector<FieldNode> getSelection(NodeType which) {
		Vector<FieldNode> sel = new Vector<FieldNode>(10);

		int[] rows = fieldPane.getSelectionRows();
		if (rows == null) {
			return sel;
		}

		for (int i = 0; i < rows.length; i++) {
			TreePath path = fieldPane.getPathForRow(rows[i]);
			FieldNode node = (FieldNode) path.getLastPathComponent();
			if (node.type == which) {
				sel.add(node);
			}
		}

		return sel;
	}

    /**
     *  Respond to menu events.
     */
    public void actionPerformed (ActionEvent e)
    {
		// Command names come from the popup items that Mouser builds through buildMenu; any other
		// name is logged.
		String event = e.getActionCommand ();
		ds.log.fine("Processing " + event + " request");
		if (event.equals ("menuNew")) {
			addRequest ();
		} else if (event.equals ("menuDelete")) {
			deleteRequest ();
		} else if (event.equals ("menuSchedule")) {
			editSchedule ();
		} else if (event.equals("menuCustomize")) {
			customizeView ();
		} else if (event.equals("menuDeleteView")) {
			deleteUserView();
		} else {
			ds.log.severe ("Unknown menu action " + event);
		}
    }


    /**
     *  Add a new request
     */

    private void addRequest ()
    {
		// Adds one request, set to the first configured exit, to each selected field. When a
		// field's interval is 1 or less, its parent view must have a sampling interval; if the
		// user gives none, the loop stops, later fields get nothing and earlier fields keep their
		// new requests.
		Vector<FieldNode> selection;
		
		selection = getSelection (NodeType.FIELD);
		
		if (selection.size() == 0) {
			return;
		}

		FieldNode node;
		XML fld;
		TreePath path;
		FieldNode view;
		XML req = null;
	
		for (int i = 0; i < selection.size(); i++) {
			node = selection.get(i); // Iterate and add to all fields selected
			fld = node.getField (setup.config);
			if (node.interval <= 1) { // Don't ask about sampling for real-time views
				view = (FieldNode) node.getParent();
				verifySampling(view);
				if (view.sampling == 0) {
					break;
				}
			}

			req = new XML ("request");
			fld.add (req);
			// Needs at least one entry in ds.exits; the new request's value is that exit's id.
			req.setValue (ds.exits.get (0).getId ());
			path = new TreePath (node.getPath ());
			fieldPane.getModel ().valueForPathChanged (path, node.name + "(" + node.getRequestCount (setup.config) + ")");
		}

		// req is still null only when the first selected field stopped the loop, and then nothing
		// else changes.
		if (req == null) {
			return;
		}
		// Only the last request added is appended to the table rows.
		requests.add (req); // This is the last edited request
		refreshTable(); // This requires the schedules

		setup.enableApply ();
		ds.log.finer ("Added " + selection.size () + " request(s)");
    }

    /**
     * Runs the customizer on the view under the last right-click, then reloads the add-ons and
     * rebuilds the user views under its target, so the result shows at the top of that target.
     */
    private void customizeView () {
    	if (mouseNode == null) return;
    	
    	ViewDefinition pattern = mouseNode.getUserObject();
		if (pattern == null ) return;

		ViewCustomizer customizer = new ViewCustomizer(ds, pattern, this);
		customizer.ask();
		ds.refreshAddOns();
		FieldNode parent = (FieldNode)mouseNode.getParent();
		loadUserViews(parent, ds.views, ds.config);
		((DefaultTreeModel)fieldPane.getModel()).nodeStructureChanged(parent);
    }

    /**
     * Deletes the file behind a user view; on failure it logs a warning, shows a dialog and leaves
     * the tree unchanged. On success the add-ons are reloaded and the target's user views are
     * rebuilt without this one.
     */
    private void deleteUserView () {
    	if (mouseNode == null) return;
    	
    	ViewDefinition vdef = mouseNode.getUserObject();
    	if (vdef == null) return;
    	if (vdef.source == null) return;
    	boolean ok = vdef.source.delete();
    	if (!ok){
    		ds.log.warning("Unable to delete " + vdef.source.getAbsolutePath());
    		JOptionPane.showMessageDialog(setup, ds.getString("NoDeleteView", vdef.getName()), ds.getString("NoDeleteViewT"),
    				JOptionPane.WARNING_MESSAGE);
    		return;
    	}

		ds.refreshAddOns();		// Make sure they're not viewable
		FieldNode parent = (FieldNode)mouseNode.getParent();
		loadUserViews(parent, ds.views, ds.config);
		((DefaultTreeModel)fieldPane.getModel()).nodeStructureChanged(parent);
		ds.log.info("Deleted " + vdef.source.getAbsolutePath());
    }

    /**
     * Asks for a sampling interval only when the view has none. Choosing the blank entry or
     * cancelling leaves sampling at 0, which makes addRequest stop; choosing "60" sets sampling to
     * 60.
     */
    private void verifySampling (FieldNode node) {
		String intv;
    	
		if (node.sampling > 0) return;
			
		intv = (String)JOptionPane.showInputDialog (this, ds.getString ("samplingQuestion", node.name), ds.getString("samplingTitle"),
				JOptionPane.QUESTION_MESSAGE, null, sampleList, "15");
		
		// The blank choice leaves the view without a sampling interval
		if(intv == null || intv.trim().length() == 0) {
			return;
		}
		
		node.sampling = Integer.parseInt(intv);

		return;		// and you have a sampling interval
    }

    /**
     * Something changed in the tree. Refresh the request table
     */
    public void valueChanged (TreeSelectionEvent e)
    {
    	// Shows only the requests present in every selected field: the first field's requests are
    	// filtered against each other field with requestsEqual. If field A holds r1 and r2 and
    	// field B holds only r2, the table shows r2. The rows are the first field's own request
    	// elements.
    	Vector<FieldNode> sel;
		
		sel = getSelection (NodeType.FIELD);
		requests = new Vector<XML> (5);
		FieldNode node;
		XML field;
		Vector<XML> rlist;

		if (sel.size() > 0) {
			node = sel.get (0);
			field = node.getField(setup.config);
			rlist = (Vector<XML>) field;

			for (int j = 0; j < rlist.size(); j++) {
				requests.add(rlist.get(j));
			}
			// Once the list is empty, the remaining fields are not checked.
			if (requests.size() > 0) {
				for (int j = 1; j < sel.size(); j++) {
					node = sel.get (j);
					field = node.getField (setup.config);
					rlist = (Vector<XML>) field;

					for (int k = 0; k < requests.size(); k++) {
						XML req = requests.get(k);
						boolean found = false;
						for (int l = 0; l < rlist.size(); l++) {
							XML req2 = rlist.get(l);
							if (requestsEqual(req2, req)) {
								found = true;
								break;
							}
						}
						if (!found) {
							requests.remove(k);
							k--;
						}
					}
				}
			}
		}
		refreshTable();
    }

    /**
     * Builds each label from the node name, the request count for fields that have requests (as
     * "(2)"), the sampling for views that have one (as "[15]"), the description after " - ", and
     * the server for targets that sit under a system.
     */
    private class FieldRenderer extends DefaultTreeCellRenderer
    {
    	
    	/**
	 * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
	 *      java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		FieldNode val = (FieldNode) value;
		Icon i;
		String t = val.name;
		int rq;
		
		if (val.type == NodeType.FIELD) {
			rq = val.getRequestCount(setup.config);
			if (rq > 0) {
				t += "(" + rq + ")";
			}
		} else if (val.type == NodeType.VIEW && val.sampling > 0) {
			t += "[" + val.sampling + "]";
		}

		String desc = val.getDescription();
		if (desc != null) {
			t += " - " + desc;
		}

		if (val.type == NodeType.TARGET && ((FieldNode) val.getParent()).type == NodeType.SYSTEM) {
			t += " (" + val.servicePoint.server + ")";
		}
		JLabel comp = (JLabel) super.getTreeCellRendererComponent(tree, t, sel, expanded, leaf, row, hasFocus);

		i = null;
		// icons has five entries; a type with a larger ordinal keeps the renderer's default icon.
		if (val.type.ordinal() < icons.length) {
			i = icons[val.type.ordinal()];
		}

		if (i != null) {
			comp.setIcon(i);
		}
		
		if (val.user){
			comp.setForeground(Color.BLUE.darker());
		}
		
		// This colour is set after the user colour, so a customized user view shows red.
		if (val.customized){
			comp.setForeground(Color.RED.darker());
		}
		return (comp);
	}
    }
    
    /**
     * Edits the min-rows column with a spinner limited to the given range. The cell's string is
     * parsed into the spinner, a null or empty cell starts at 1, and the edited value comes back
     * as an Integer that setValueAt turns into a string.
     */
    private class SpinnerEditor extends AbstractCellEditor implements TableCellEditor
	{
	final JSpinner spinner = new JSpinner();
	
	public SpinnerEditor (int start, int min, int max, int step)
	{
		spinner.setModel (new SpinnerNumberModel (start, min, max, step));
	}
	
	public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column)
	{
	  Integer v = 1;
	  String val = (String)value;
	  
	  if (val != null && val.length() > 0) {
	  	// A non-numeric cell throws NumberFormatException here.
	  	v = Integer.valueOf(val);
	  }
	  spinner.setValue (v);
	  
	  return spinner;
	}

	/**
	 * Editing started by the mouse needs a double-click; editing started any other way is allowed.
	 */
	public boolean isCellEditable (EventObject evt)
	{
		if (evt instanceof MouseEvent) {
			return ((MouseEvent)evt).getClickCount() >= 2;
		}
		
		return true;
	}
	
	public Object getCellEditorValue ()
	{
	  return spinner.getValue ();
	}
	}
    
	/**
	 * Marks the table as fully changed, then rebuilds the schedule choices and every column editor
	 * so the exit and schedule combo boxes show the current lists.
	 */
	private void refreshTable() {
		// JTable handles a null event as a full change and recreates its columns from the model,
		// so the editors and widths below have to be set afresh after this call.
		requestPane.tableChanged(null);
		
		List<XML> sl = setup.config.findElement("schedules");
		schList = new String[2 + sl.size()];
		schList[0] = ""; // blank
		schList[1] = ds.getString("schNew");
		for (int i = 0; i < sl.size(); i++) {
			schList[i + 2] = sl.get(i).getValue();
		}
		
		ds.refreshAddOns();		// Bring in any new exits
		
		TableColumnModel cm = requestPane.getColumnModel();

		cm.getColumn(COL_EXIT).setCellEditor(new DefaultCellEditor(new JComboBox(ds.exits)));
		cm.getColumn(COL_MINROWS).setCellEditor(new SpinnerEditor(1, 1, 500, 1));
		cm.getColumn(COL_SCHEDULE).setCellEditor(new DefaultCellEditor(new JComboBox(schList)));
	    initColumnSizes(requestPane, requestColumns);
				}
    
    /**
     * Presents the requests vector as three columns: the request's value (an exit id), its minrows
     * attribute and its schedule attribute; every cell is editable.
     */
    private class RequestModel extends AbstractTableModel
    {
    public int getColumnCount ()
    {
        return 3;
    }

    public String getColumnName (int col)
    {
        // Header names come from the resource keys RequestCol0 to RequestCol2.
        return ds.getString ("RequestCol" + col);
    }

	public int getRowCount ()
	{
		return requests.size ();
	}

    public Object getValueAt (int row, int col)
    {
  	  	XML rq = requests.get (row);
  	  	
  	  	if (col == COL_EXIT) {
  	  		return rq.getValue ();
  	  	} else if (col == COL_MINROWS) {
  	  		return rq.getAttribute("minrows");
  	  	} else if (col == COL_SCHEDULE) {
  	  		return rq.getAttribute("schedule");
  	  	} else {
  	  		throw new ArrayIndexOutOfBoundsException (col);
  	  	}
    }
    
    public boolean isCellEditable (int row, int col)
    {
		return true;
    }

    public Class<?> getColumnClass (int col)
	{
		if (col == COL_EXIT) {
			return String.class;
		} else {
			return Object.class;
		}
	}
			
	// The problem here is that we're editing this after cloning it, but we have to find it in the original config

	public void setValueAt (Object aValue, int rowIndex, int columnIndex) {
		// The row's request is cloned as a search key that holds the old values, because reqUpd
		// replaces elements in the config. The new value is normalised (an Exit becomes its id,
		// blank text becomes null, a spinner Integer becomes its string), then the matching
		// request in each selected field is rebuilt with only this column changed; a field without
		// a match throws.
		XML rq1 = requests.get(rowIndex).clone();
		String value;

		if (aValue == null) {
			value = null;
		} else if (aValue instanceof Exit) {
			value = ((Exit) aValue).getId();
		} else if (aValue instanceof String) {
			value = ((String) aValue).trim();
			if (value.length() == 0) {
				value = null;
			}
		} else {
			value = aValue.toString();
		}

		Vector<FieldNode> sel = getSelection(NodeType.FIELD);
		FieldNode node;
		XML fld;
		XML rq = null;

		for (int i = 0; i < sel.size(); i++) {
			node = sel.get(i);
			fld = node.getField(setup.config);

			int j;
			for (j = 0; j < fld.size(); j++) {
				rq = fld.getElement(j);
				if (requestsEqual(rq, rq1)) {
					break;
				}
			}

			if (j == fld.size()) {
				throw new ArrayIndexOutOfBoundsException(j);
			}

			switch (columnIndex) {
			case COL_EXIT:
				reqUpd(fld, j, value, rq.getAttribute("minrows"), rq
						.getAttribute("schedule"));
				break;
			case COL_MINROWS:
				reqUpd(fld, j, rq.getValue(), value, rq.getAttribute("schedule"));
				break;
			case COL_SCHEDULE:
				reqUpd(fld, j, rq.getValue(), rq.getAttribute("minrows"), value);
				value = fld.getElement(j).getAttribute("schedule");
				break;
			default:
				throw new ArrayIndexOutOfBoundsException(columnIndex);
			}

			rq = fld.getElement(j);

		}
		
		// The row now refers to the rebuilt element of the last selected field, so the next edit
		// can find it by value.
		requests.set(rowIndex, rq);
		setup.enableApply();
	}

	/**
	 * Builds a fresh request element from the three values, leaving out nulls, and stores it at
	 * index in place of the old one. Picking the new-schedule label (schList[1]) opens a schedule
	 * dialog; its result names the request and is appended to the working schedules, while
	 * cancelling leaves the request with no schedule.
	 */
	private void reqUpd(XML field, int index, String value, String minrows,
			String schedule) {
		XML rn = new XML("request");
		if (value != null) {
			rn.setValue(value);
		}
		if (minrows != null) {
			rn.setAttribute("minrows", minrows);
		}

		if (schedule != null) {
			if (schedule.equals(schList[1])) {
				XML sch = new ScheduleDialog(ds, new XML("schedule"), setup.config, setup).ask();

				if (sch != null) {
					rn.setAttribute("schedule", sch.getValue());
					setup.config.findElement("schedules").addElement(sch);
				}
			} else {
				rn.setAttribute("schedule", schedule);
			}
		}
		field.setElementAt(rn, index);
	}
    }

	/**
	 * Two requests match when their values are equal and their minrows and schedule are equal or
	 * both missing; last-recorded is ignored, which lets apply carry it across.
	 */
	private static boolean requestsEqual(XML req2, XML req) {
		return req2.getValue().equals(req.getValue())
				&& fieldEqual(req.getAttribute("minrows"), req2
						.getAttribute("minrows"))
				&& fieldEqual(req.getAttribute("schedule"), req2
						.getAttribute("schedule"));
	}

	/**
	 * Null-aware string equality: two nulls are equal, and one null against a string is not.
	 */
	private static boolean fieldEqual(String f1, String f2) {
		if (f1 == null) {
			return f2 == null;
		} else if (f2 == null) {
			return false;
		} else {
			return f1.equals(f2);
		}
	}

	/**
	 * Opens the schedule dialog for the definition named by the request under the last
	 * right-click. When the dialog returns a different element that is not null, it replaces the
	 * old one in the working schedule list. A schedule name with no definition throws Error.
	 */
	private void editSchedule() {
		int mouseRow = requestPane.rowAtPoint(mouseClick);

		if (mouseRow < 0) {
			return;
		}
		
		XML rq, sch;
		String schname;
		XML schedule;
		XML repl;

		rq = requests.get(mouseRow);
		schname = rq.getAttribute("schedule");
		schedule = null;
		List<XML> scheduleList = setup.config.findElement("schedules");
		for (XML l : scheduleList) {
			sch = l;
			if (sch.getValue().equals(schname)) {
				schedule = sch;
				break;
			}
		}

		if (schedule == null) {
			throw new Error("Schedule " + schname + " not found");
		}
		repl = new ScheduleDialog(ds, schedule, setup.config, setup).ask();

		// Getting the same element back is treated as no change.
		if (repl == schedule) {
			return;
		}
		if (repl == null) {
			return;
		}

		scheduleList.remove(schedule);
		scheduleList.add(repl);

		refreshTable();

		setup.enableApply();
	}

	/**
	 * Removes every request equal to the one under the last right-click from each selected field,
	 * and removes a field element from its view once it has no requests left. The row is then
	 * dropped from the table list.
	 */
	private void deleteRequest() {
		int mouseRow = requestPane.rowAtPoint(mouseClick);

		if (mouseRow < 0) {
			return;
		}

		XML rq;
		Vector<FieldNode> selection;
		FieldNode node;
		XML vw, fld;

		rq = requests.get(mouseRow);
		selection = getSelection(NodeType.FIELD);

		if (selection.size() == 0) {
			return;
		}

		for (FieldNode n : selection) {
			node = n;
			vw = node.getView(setup.config);
			fld = node.getField(setup.config, vw);
			List<XML> rlist = (Vector<XML>) fld;
			for (Iterator<XML> ri = rlist.iterator(); ri.hasNext();) {
				XML rq2 = ri.next();
				if (requestsEqual(rq, rq2))
					ri.remove();}
			if (rlist.size() == 0)
				vw.remove(fld);
		}

		requests.removeElementAt(mouseRow);
		refreshTable();
		setup.enableApply();
	}

	/**
	 * Handles right-clicks on the tree and the request table: records the point and node, picks
	 * the field, view or request menu, and builds its items from a space-separated resource string
	 * in which "-" adds a separator. Items that cannot apply to the clicked row or node are
	 * disabled.
	 */
	private class Mouser extends MouseAdapter
	{
		private static final String REQUEST_MENU = "RequestMenu";
		private static final String FIELD_MENU = "FieldMenu";
		private static final String VIEW_MENU = "ViewMenu";
		
		/**
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) { // We have to live with the mouse, but don't have to act on it	
				return;
			}

			int mouseRow = -1;
			// Counted from the selection before the click, so menuNew is enabled only when fields
			// are already selected.
			int selected = getSelection(NodeType.FIELD).size();

			mouseClick = new Point(e.getX(), e.getY());

			Component s = (Component) e.getSource(); // will need this later
			Component x = s;

			if (x instanceof JViewport) { // The source gets reported as the scroll pane when the header is "clicked"
				x = ((JViewport) x).getComponent(0);
			}

			if (x instanceof JTable) {
				mouseRow = ((JTable) x).rowAtPoint(mouseClick);
			} else if (x instanceof JTree) {
				mouseRow = ((JTree) x).getRowForLocation(mouseClick.x, mouseClick.y);
			} else { // Don't know what this is!
				return;
			}

			XML req = null;
			String menuName = null;
			
			mouseNode = null;		// If we don't find a field, assume no request intended
			
			if (x == fieldPane) {
				TreePath path = fieldPane.getPathForRow(mouseRow);
				if (path == null) { // Clicked outside of any node
					return;
				}
				mouseNode = (FieldNode) path.getLastPathComponent();
				if (mouseNode.type == NodeType.FIELD) {
					menuName = FIELD_MENU;
				} else if (mouseNode.type == NodeType.VIEW) {
					menuName = VIEW_MENU;
				} else {
					return;
				}
			} else if (x == requestPane) {
				menuName = REQUEST_MENU;

				if (mouseRow >= 0) {
					req = requests.get(mouseRow);
				}
			}

			String[] level1 = ds.getString(menuName).split(" ");
			JPopupMenu menu = new JPopupMenu();
			for (int i = 0; i < level1.length; i++) {
				String mname = level1[i];

				if (mname.equals("-")) {
					menu.add(new JSeparator());
				} else {
					JMenuItem menuItem = ds.buildMenu(mname, sr);
					// Identity comparison holds because menuName is only ever assigned these
					// constants.
					if (menuName == VIEW_MENU) {
						// A user view can be deleted only when it has a definition with a source
						// file and no view of that name and product appears in the running or the
						// edited config.
						if (mname.equals("menuDeleteView")){
							if (!mouseNode.user){
								menuItem.setEnabled(false);
							} else {
								ViewDefinition vdef = mouseNode.getUserObject();
								if (vdef == null){
									menuItem.setEnabled(false);
								} else if (vdef.source == null){
									menuItem.setEnabled(false);
								} else if (viewInUse(vdef, ds.config)) {
									menuItem.setEnabled(false);
								} else if (viewInUse(vdef, setup.config)){
									menuItem.setEnabled(false);
								}
								
							}
						}
					} else if (menuName == FIELD_MENU) {
						if (mname.equals("menuNew") && selected == 0) { // nothing selected, no add
							menuItem.setEnabled(false);
						}
					} else { // Request Menu
						if (mname.equals("menuNew") && selected == 0) { // nothing selected, no add
							menuItem.setEnabled(false);
						}

						if (mname.equals("menuDelete") && req == null) {
							menuItem.setEnabled(false);
						}

						// Editing a schedule needs a clicked row whose request names a schedule.
						if (mname.equals("menuSchedule")
								&& (req == null || req.getAttribute("schedule") == null)) {
							menuItem.setEnabled(false);
						}
					}
					menu.add(menuItem);
				}
			}
			
			// The menu is shown on the original source, so after a viewport click it is placed
			// relative to the viewport.
			menu.show(s, e.getX(), e.getY());
		} 

		/**
		 * Reports whether any target in config has a product named like the view's product that
		 * holds a view with the view's name.
		 */
		private boolean viewInUse(ViewDefinition vdef, XML config) {
			XML tlist = config.findElement("targets");
			for (int i = 0; i < tlist.size(); i++) {
				List<XML> pl = (List<XML>)tlist.get(i);
				for (XML prod : pl) {
					if (!prod.getAttribute("name").equals(vdef.getProduct())) {
						continue;
					}
					List<XML> vl = (List<XML>)prod;
					for (XML view : vl) {
						if (view.getAttribute("name").equals(vdef.getName())) {
							return true;
						}
					}
				}
			}
			return false;
		}
		
	}

}
