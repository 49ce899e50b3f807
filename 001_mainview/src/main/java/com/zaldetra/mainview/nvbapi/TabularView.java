package com.zaldetra.mainview.nvbapi;

import java.io.IOException;
import java.util.Vector;

/**
 * A TabularView is a view that has multiple rows at a time. The TabularView includes an
 * initial Map, and a set of rows, each having a know set of field values. This type of
 * view can use multiple requests to retrieve the rows, it automatically handles optimal
 * scrolling within the underlying data. Backscrolling is necessarily more expensive that
 * forward scrolling but the TabularView attempts to make this is acceptable manner.
 */
public class TabularView extends View
{
	private XML rawData;
	private XML current = null;
	/** Forms describe additional views that are attached to this one. <br>
	 * This is required for those cases where a forced refresh
	 * is needed in order to access the data. This vector contained the a set of
	 * TabularView objects that are attached to this one, starting with the base
	 * views. The set will have one entry for simple views, and multiple for others.
	 * <p> NULL if no forms at all attached.
	 */
	protected Vector<TabularView> forms = null;
	/**
	 * Default number of rows per data request, used when rowMax is 0 or negative.
	 */
	private static final String CHUNK = "1000";
	/**
	 * True only while a subform constructor runs init. It stops refresh from delegating to the
	 * base, re-enabling auto-refresh, or clearing sibling caches.
	 */
	private boolean initRefresh = false;
	/**
	 * refresh issues its own viewSet only once this is true. During init the viewSet has already
	 * been issued by View.init.
	 */
	private boolean initDone = false;

	/** Construct a TabularView from an explicit view definition. <br>
	 * Construct a TabularView based on an instantiation of a view definition file.
	 * These definition files hold the information that is typically obtained via
	 * a VIEW MAP request to an online viewer.
	 * @param def The view definition to be used.
	 * @param conversation A conversation object to be used - the caller can control
	 * the reset, which enables optimized paging and/or reuse of conversations.
	 * @param returnAll Controls whether hidden fields are included in view.
	 * @param where Selection criteria.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(ViewDefinition def, Conversation conversation, boolean returnAll, String where) throws IOException
	{
		super(def, conversation, where, null);
		init(returnAll);
		initDone = true;
	}

	/** Construct a TabularView from a viewname. <br>
	 * Construct a TabularView based on an instantiation of the viewname. This view
	 * definition is obtained by doing a VIEW MAP of the viewname.
	 * @param name The name of the view to be constructed.
	 * @param conversation A conversation object to be used - the caller can control
	 * the reset, which enables optimized paging and/or reuse of conversations.
	 * @param returnAll Controls whether hidden fields are included in view.
	 * @param where Selection criteria.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(String name, Conversation conversation, boolean returnAll, String where) throws IOException
	{
		super(name, conversation, where, null);
		init(returnAll);
		initDone = true;
	}

	/** Construct a TabularView from a viewname. <br>
	 * Construct a TabularView based on an instantiation of the viewname. This view
	 * definition is obtained by doing a VIEW MAP of the viewname.
	 * @param name The name of the view to be constructed.
	 * @param conversation A conversation object to be used - the caller can control
	 * the reset, which enables optimized paging and/or reuse of conversations.
	 * @param returnAll Controls whether hidden fields are included in view.
	 * @param where Selection criteria.
	 * @param exit A user exit that will be called at various points of processing, enabling customized behavior.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(String name, Conversation conversation, boolean returnAll, String where, ViewListener exit) throws IOException
	{
		super(name, conversation, where, exit);
		init(returnAll);
		initDone = true;
	}

	/** Construct a TabularView from an explicit view definition. <br>
	 * Construct a TabularView based on an instantiation of a view definition file.
	 * These definition files hold the information that is typically obtained via
	 * a VIEW MAP request to an online viewer.
	 * @param def The view definition to be used.
	 * @param conversation A conversation object to be used - the caller can control
	 * the reset, which enables optimized paging and/or reuse of conversations.
	 * @param returnAll Controls whether hidden fields are included in view.
	 * @param where Selection criteria.
	 * @param exit A user exit that will be called at various points of processing, enabling customized behavior.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(ViewDefinition def, Conversation conversation, boolean returnAll, String where, ViewListener exit) throws IOException
	{
		super(def, conversation, where, exit);
		init(returnAll);
		initDone = true;
	}

	/**
	 * Internal constructor that creates a separate window as part of a base view.
	 * @param def View Definition to use.
	 * @param returnAll true if hidden fields should be returned.
	 * @param base TabularView that is the base of a group.
	 * @throws IOException If unable to communicate.
	 */
	protected TabularView(ViewDefinition def, boolean returnAll, TabularView base) throws IOException
	{
		// The base's list always starts with the base itself as form 0, and each subform's form
		// number is its index in that list. The first subform is form 1, the second form 2. A
		// subform's own list holds just the base, so refresh and openForm are routed to it.
		super(def, base.conv, null, base.exit);
		// Access the base id array.
		if (base.forms == null)
		{
			base.forms = new Vector<>(20);
			base.viewDef.form = 0;	// Do this only the first time around:)
			base.forms.add(base);	// array starts with the base view.
		}
		def.setForm(base.forms.size());
		base.forms.add(this);
		forms = new Vector<>(1);
		forms.add(base);
		// Auto-refresh goes off before init, so the subform's first data request does not re-run
		// the view.
		conv.setRefreshOff();	// Turn off auto-refresh, we will draw this one on demand.
		initRefresh = true;
		init(returnAll);
		initRefresh = false;
		initDone = true;
	}

	/**
	 * Open a subform on this view.
	 * @param def View Definition to use.
	 * @param returnAll true if hidden fields should be returned.
	 * @return TabularView created.
	 * @throws IOException If unable to communicate.
	 */
	public TabularView openForm(ViewDefinition def, boolean returnAll) throws IOException
	{
		TabularView base = this;
		// A form opened from a subform is attached to the shared base, never nested under the
		// subform.
		if (forms != null)
		{
			base = forms.get(0);
		}
		return new TabularView(def, returnAll, base);
	}

	/**
	 * Open a subform on this view, given the view name.
	 * @param view Name to use.
	 * @param returnAll true if hidden fields should be returned.
	 * @return TabularView created.
	 * @throws IOException If unable to communicate.
	 */
	public TabularView openForm(String view, boolean returnAll) throws IOException
	{
		ViewDefinition def = new ViewDefinition(view);
		TabularView base = this;
		if (forms != null)
		{
			base = forms.get(0);
		}
		return new TabularView(def, returnAll, base);
	}

	/** Construct a TabularView from an explicit view definition. <br>
	 * Construct a TabularView based on an instantiation of a view definition file.
	 * These definition files hold the information that is typically obtained via
	 * a VIEW MAP request to an online viewer.
	 * @param def The view definition to be used.
	 * @param conversation The conversation object to use.
	 * @param returnAll true if hidden fields should be returned.
	 * @param exit A user exit that will be called at various points of processing, enabling customized behavior.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(ViewDefinition def, Conversation conversation, boolean returnAll, ViewListener exit) throws IOException
	{
		super(def, conversation, exit);
		init(returnAll);
	}

	/** Construct a TabularView from an explicit view definition. <br>
	 * Construct a TabularView based on an instantiation of a view definition file.
	 * These definition files hold the information that is typically obtained via
	 * a VIEW MAP request to an online viewer.
	 * @param def The view definition to be used.
	 * @param conversation The conversation object to use.
	 * @param returnAll true if hidden fields should be returned.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(ViewDefinition def, Conversation conversation, boolean returnAll) throws IOException
	{
		super(def, conversation, null);
		init(returnAll);
	}

	/** Construct a TabularView from an explicit view definition. <br>
	 * Construct a TabularView based on an instantiation of a view definition file.
	 * These definition files hold the information that is typically obtained via
	 * a VIEW MAP request to an online viewer.
	 * @param def The view definition to be used.
	 * @param conversation The conversation object to use.
	 * @throws IOException if unable to obtain the view.
	 */
	public TabularView(ViewDefinition def, Conversation conversation) throws IOException
	{
		super(def, conversation, null);
		init(false);
	}

	/**
	 * Return the RAW value of a field on a row.
	 */
	@Override
	public String getRawValue(int row, Field field) throws IOException, IllegalArgumentException
	{
		// The row is fetched even for constant fields, so a row past the end throws before the
		// constant is returned.
		XML r = get(row);
		String data = r.getValue();
		if (field.dataType == Field.CONSTANT)
			return field.hdr2;
		// Field positions are clipped to the row data. With data of length 10, offset 8 and end 12
		// return substring(8); offset 10 returns "".
		if (field.offset > data.length() - 1)
			return "";
		if (field.end > data.length())
			return data.substring(field.offset);
		return data.substring(field.offset, field.end);
	}

	@Override
	public void setWhere(String where)
	{
		// Once a row is buffered the filter is frozen. An empty view leaves current null, so its
		// filter can still be changed.
		if (current != null)
			throw new IllegalStateException("Data has already been retrieved");
		super.setWhere(where);
	}

	@Override
	public void setQwhere(String qwhere)
	{
		if (current != null)
			throw new IllegalStateException("Data has already been retrieved");
		super.setQwhere(qwhere);
	}

	@Override
	public void refresh() throws IOException
	{
		// Only do this if there is a VIEW definition.
		if ((conv != null) && initDone)
		{
			conv.viewSet(viewDef, true);
		}
		if (!initRefresh)
		{
			// Here we are doing some complicated stuff. There are attached forms.
			// These must be handled by making the refresh involve recall/reposition
			// of all the view. Sigh.
			if (forms != null)	// Yes, there is more to it:)
			{
				TabularView base = forms.get(0);
				// Refreshing a subform always refreshes the whole group from the base, which then
				// refetches every subform.
				if (this != base) // If this is a subform, refresh the entire set
				{
					base.refresh();
					return;	// Don't do recursive refresh
				}
				// We are the base view, invalidate all the cache, it will be retrieved
				// again as part of the overall process. I use this here, so that the top-level
				// refresh() will cause the subform to get recalled at the proper point in processing.
				for (TabularView view : base.forms)
				{
					if (view == base)
					{
						continue;
					}
					view.current = null;
					// Setting lastRow to 0 makes the next get on each subform issue a new data
					// request.
					view.lastRow = 0;
				}
			}
		}

		// Perform the refresh.
		if (exit != null)
		{
			exit.eventPerformed(ViewListener.REFRESHING, this);
		}
		current = null;
		lastRow = 0;
		// Subforms being initialised keep auto-refresh off; only the base or standalone views turn
		// it on.
		if (!initRefresh)
		{
			conv.setRefreshOn(); // Enable the refresh.
		}
		try
		{
			get(1); // This will cause the request for the first line of data.
		}
		catch (IllegalArgumentException ignored)
		{
			// An empty view has no first row.
		}
		// Refresh any subforms.
		if (forms != null)
		{
			for (int i = 1; i < forms.size(); i++)
			{
				Object form = forms.get(i);
				if (form instanceof TabularView)
				{
					TabularView myView = (TabularView) form;
					// In case there is a VIEW not issued.
					if (conv != null)
					{
						conv.viewSet(myView.viewDef, true);
					}
					try
					{
						// Reading row 1 after the subform's viewSet makes the subform fetch its
						// first chunk. This uses the base view's first field.
						myView.getRawValue(1, fields.firstElement()); // Access the first row.
					}
					catch (IllegalArgumentException ignored)
					{
						// An empty subform has no first row.
					}
				}
			}
		}
	}

	/**
	 * Get a row of raw data from the view. This is the internal internal method that controls all retrieval of data. If necessary it will issue a VIEWDATA
	 * request to obtain data. The raw row XML data is returned. Strictly internal method not For general use.
	 * @param row The row desired.
	 * @return The raw row data requested.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	private XML get(int row) throws IOException, IllegalArgumentException
	{
		// Is this row in current buffer ?
		if (current != null & currentRow == row)
			return current;
		// Rows are numbered from 1.
		if (row < 1)
			throw new IllegalArgumentException("Row number less than 1");
		// A fetch happens when the row lies outside [startRow, lastRow]. Since lastRow starts at
		// 0, the first request always fetches. Each fetch starts at the requested row, so
		// scrolling back to row 5 after 1001-2000 fetches rows 5-1004.
		boolean getit = row < startRow | row > lastRow;
		if (getit)
		{	// No, we need to fetch buffer.
			startRow = row;
			// Check for max rows
			String getlimit = rowMax <= 0 ? CHUNK : Integer.toString(rowMax);
			// Issue the data Get.
			conv.setCurrentView(viewDef);
			rawData = conv.dataGet(Conversation.MAPPED, String.valueOf(startRow), getlimit);
			// Turn auto-refresh off again.
			conv.setRefreshOff();
			// A missing or non-numeric "total-rows" or "numrows" attribute throws
			// NumberFormatException.
			totalRows = Integer.parseInt(rawData.getAttribute("total-rows"));
			if (totalRows == 0)
			{
				// An empty result may come from an error. If the host returned error messages,
				// checkMessages throws IOException.
				checkMessages();
			}
			// Start row 1001 with numrows 1000 gives lastRow 2000.
			lastRow = Integer.parseInt(rawData.getAttribute("numrows")) + startRow - 1;
			localTime = rawData.getAttribute("local-time");
			localDate = rawData.getAttribute("local-date");
		}
		// This check runs even when the row is inside the buffer, so rows past totalRows always
		// throw.
		if (row > totalRows)
			throw new IllegalArgumentException("Asked for row " + row + " out of " + totalRows);
		if (totalRows == 0)
		{
			current = null;
		}
		else
		{
			// The buffer is indexed from 0 at startRow; row 1005 with startRow 1001 is element 4.
			current = rawData.getElement(row - startRow);
		}
		currentRow = row;
		return current;
	}

	/**
	 * Method to scan messages returned from dataGet, looking for errors. If there are errors, they are returned as IOException on the assumption that
	 * they prohibit the retrieval of the view data. Strictly internal method, not for general use.
	 */
	private void checkMessages() throws IOException
	{
		String[] msgs = conv.extractMessages();
		StringBuffer text = new StringBuffer(200);
		for (int i = 0; i < msgs.length; i++)
		{
			String msg = msgs[i];
			// The message id is taken to end just before the first blank found from index 5 on.
			// "ABC123E text" has its blank at 7, so the id ends in 'E' and the message counts as
			// an error.
			int o = msg.indexOf(" ", 5); // Verify looks like a message
			if (o > 2)
			{
				if (msg.charAt(o - 1) == 'E')
				{ // Error message ?
					// Error messages are joined with CRNL into one exception text.
					if (text.length() > 0)
						text.append(Constants.CRNL);
					text.append(msg);
				}
			}
		}
		if (text.length() > 0)
		{
			throw new IOException(text.toString());
		}
	}
}
