package com.zaldetra.mainview.nvbapi;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This abstract class represents a view of NetView data. This class is intended to be extended by those that
 * load up views of data in the manner best suited to a specific type of usage. It describes a single view of 
 * NetView data.
 */
public abstract class View {
	/**
	 * A list of Field objects, each containing the describing information about a single field in the view. The elements are in the same order as in the
	 * Map XML.
	 */
	protected Vector<Field> fields;
	/**
	 * A dictionary of the field definitions, keyed by the field name. This object is useful in looking up by field name.
	 */
	protected Hashtable<String, Field> lookup;

	/**
	 * Row numbers here are 1-based. lastRow 0 means nothing is buffered.
	 */
	protected int startRow, totalRows;
	protected int lastRow, currentRow;

	/** Indicates the current maximum number of rows to be retrieved at one time. */
	protected int rowMax = 0;

	protected String viewName;
	protected ViewDefinition viewDef;

	protected Conversation conv;

	/** A user exit that will be called at various points of processing. */
	protected ViewListener exit = null;
	/** True if hyperlink definitions are requested from the panel. */
	protected boolean hyperlinks = false;

	/**
	 * The local time that the most recent data request was executed by the host server.
	 */
	public String localTime;

	/**
	 * The local date that the most recent data request was executed by the host server.
	 */
	public String localDate;

	/**
	 * Construct a View from a view name.
	 * @param vname The viewname to be used.
	 * @param conversation A conversation object to be used - the caller can control the reset, which enables optimized paging and/or reuse of conversations.
	 * @param where Selection criteria.
	 * @param exit A user exit that will be called at various points of processing.
	 */
	public View(String vname, Conversation conversation, String where, ViewListener exit) {
		viewDef = new ViewDefinition(vname);
		viewName = vname;
		conv = conversation;
		viewDef.where = where;
		this.exit = exit;
	}

	/**
	 * Construct a View from an explicit view definition. Construct a View based on an instantiation of a view definition file. These definition files hold the
	 * information that is typically obtained via a VIEW MAP request to an online viewer.
	 * @param vdef The view definition to be used.
	 * @param conversation A conversation object to be used - the caller can control the reset, which enables optimized paging and/or reuse of conversations.
	 * @param where Selection criteria.
	 * @param exit A user exit that will be called at various points of processing.
	 */
	public View(ViewDefinition vdef, Conversation conversation, String where, ViewListener exit) {
		viewName = vdef.name;
		viewDef = vdef;
		conv = conversation;
		viewDef.where = where;
		this.exit = exit;
	}

	/**
	 * Construct a View from an explicit view definition. Construct a View based on an instantiation of a view definition file. These definition files hold the
	 * information that is typically obtained via a VIEW MAP request to an online viewer.
	 * @param vdef The view definition to be used.
	 * @param conversation A conversation object to be used - the caller can control the reset, which enables optimized paging and/or reuse of conversations.
	 * @param exit A user exit that will be called at various points of processing.
	 */
	public View(ViewDefinition vdef, Conversation conversation, ViewListener exit) {
		viewName = vdef.name;
		viewDef = vdef;
		conv = conversation;
		this.exit = exit;
	}

	/**
	 * Initiate the setting up of the view. This includes issuing the VIEWSET, obtaining the map, and initiating the actual data to the view. If sorting is
	 * requested that is also done. This is intended to be called after all the relevant view information has been setup in viewDef.
	 * @param returnAll
	 * @throws IOException
	 */
	protected void init(boolean returnAll) throws IOException {
		// The order matters. The viewSet must precede mapGet, because the map describes the
		// current view. The VIEWSET exit runs before getHeaders fills fields, which is the only
		// point where setHyperlinks is accepted. The sort needs the field list to resolve
		// sortField, and refresh comes last so the first data reflects the sort.
		conv.viewSet(viewDef, returnAll);
		if (exit != null)
			exit.eventPerformed(ViewListener.VIEWSET, this);

		getHeaders(returnAll);
		if (exit != null)
			exit.eventPerformed(ViewListener.GOTFIELDS, this);

		if (viewDef.sortType != ViewDefinition.SORTNONE) {
			setSort();
		}
		refresh();
	}

	/**
	 * Returns the total number of rows in the view, as reported by the most recent data request.
	 * @return number of rows.
	 */
	public int size() {
		return totalRows;
	}

	/**
	 * Return the conversation object being used by the view.
	 * @return The conversation object being used for this view.
	 */
	public Conversation getConversation() {
		return conv;
	}

	/**
	 * Returns the filter specified in the view definition. You should not use this unless you know the format of the filter definition.
	 */
	public String getWhere() {
		return viewDef.where;
	}

	/**
	 * Sets the filter for the view definition. You should not use this unless you know the format of the filter definition.
	 * If you do not have a filter, then simply set this object to null.
	 * @see #getWhere getWhere method for a description of the parameters.
	 */
	public void setWhere(String where) {
		viewDef.where = where;
	}

	/**
	 * Returns the quick find filter specified in the view definition. You should not use this unless you know the format of the filter definition.
	 */
	public String getQwhere() {
		return viewDef.qwhere;
	}

	/**
	 * Sets the quick find filter for the view definition. You should not use this unless you know the format of the filter definition.
	 * @see #getQwhere() for a description of the parameters.
	 */
	public void setQwhere(String qwhere) {
		viewDef.qwhere = qwhere;
	}

	/**
	 * Get a value (raw) from a specific field in the view. The value is returned with no trimming of trailing blanks. Most calling programs need to trim blanks.
	 * For most cases the getValue() method should be used.
	 * @param row Row from which to retrieve value.
	 * @param field The Field object for the field to obtain a value for.
	 * @return The raw value requested.
	 */
	public abstract String getRawValue(int row, Field field) throws IOException, IllegalArgumentException;

	/**
	 * Get a value from a specific field in the view. The value is returned with leading and trailing blanks trimmed.
	 * @param row Row from which to retrieve value.
	 * @param field The Field object for the field to obtain a value for.
	 * @return The trimmed value requested.
	 */
	public String getValue(int row, Field field) throws IOException, IllegalArgumentException {
		return getRawValue(row, field).trim();
	}

	/**
	 * Get a value from a specific field on a specific row of the current view.
	 * @param row Row desired row.
	 * @param name Field name.
	 * @return The trimmed value requested,
	 * @throws IOException if the field is not found in the view.
	 */
	public String getValue(int row, String name) throws IOException, IllegalArgumentException {
		// Names are matched in upper case. Fields with empty names are kept in fields but cannot
		// be found by name.
		Field field = lookup.get(name.toUpperCase());
		if (field == null)
			throw new IOException("Field " + name + " not found in " + viewName);
		return getValue(row, field);
	}

	/**
	 * Use to obtain the Field object for a field, given the index into the array of fields.
	 * @param num Index of the field.
	 * @return The Field entry describing that field.
	 */
	public Field getField(int num) {
		return fields.get(num);
	}

	/**
	 * Use to obtain the Field object for a field, given its field name.
	 * @param name The name of the field
	 * @return Field entry describing that field, or null if the field does not exist (or isn't returned).
	 */
	public Field getField(String name) {
		return lookup.get(name.toUpperCase());
	}

	/**
	 * Provide the number of fields in the view.
	 * @return the number of field objects.
	 */
	public int fieldCount() {
		return fields.size();
	}

	/**
	 * Request that the panel return field hyperlinks. This method is intended to be called from a user exit, before the map has been retrieved.
	 */
	public void setHyperlinks(boolean hyperlinks) {
		// Hyperlinks need a host at or above Conversation.HYPERLINKLEVEL. Turning them off is
		// always allowed before the map is read.
		if (hyperlinks && conv.getHost().hostLvl.compareTo(Conversation.HYPERLINKLEVEL) < 0)
			throw new IllegalArgumentException("Server does not support hyperlink request");
		if (fields != null)
			throw new IllegalStateException("Can only be called from VIEWSET exit");
		this.hyperlinks = hyperlinks;
	}

	/**
	 * Retrieve the definitional headers for the view. This includes field names etc. Internal method.
	 * @param returnAll true if hidden fields should be returned.
	 * @throws IOException
	 */
	protected void getHeaders(boolean returnAll) throws IOException {
		XML viewdef = conv.mapGet(hyperlinks);

		// Create objects for each field found
		int count = viewdef.getSize();
		fields = new Vector<Field>(count);
		// Twice the count keeps the table under the default 0.75 load factor, so it never rehashes
		// while loading.
		lookup = new Hashtable<String, Field>(count + count);
		for (int i = 0; i < count; i++) {
			XML col = viewdef.getElement(i);
			String vis = col.getAttribute("visible");
			// Hidden fields are dropped unless returnAll is set. Accepted fields keep the map's
			// order, so getField(int) indexes follow it.
			if (returnAll | vis.equals("yes")) { // accept visible fields or all
				Field f = new Field(col);
				fields.add(f);
				if (f.name.length() > 0)
					// add to the dictionary
					lookup.put(f.name.toUpperCase(), f);
			}
		}
	}

	/**
	 * Called from init to set the sort strategy for the view. It is assumed that it has already been verified that a sort is needed.
	 * @throws IOException
	 */
	private void setSort() throws IOException {
		// A missing sort field, or one not returned by the map, skips sorting without error.
		if (viewDef.sortField == null)
			return; // No field to sort on.
		Field f = this.getField(viewDef.sortField);
		if (f == null)
			return; // No such field.
		// Any sort type other than SORTASCENDING sorts descending. The parameter is the field id
		// followed by ".A" or ".D".
		String parm = f.id + "." + (viewDef.sortType == ViewDefinition.SORTASCENDING ? "A" : "D");
		conv.actionExecute("SORT", parm);
	}

	/**
	 * Use to force refreshing the view. Will be called automatically on view construction. Also needs to be used if the where or filter for the view is
	 * changed.
	 * @throws IOException
	 */
	abstract public void refresh() throws IOException;

	/**
	 * 
	 * @return the current value of rowMax
	 */
	public int getRowMax() {
		return rowMax;
	}

	/**
	 * Sets the value of rowMax. This is the maximum number of rows requested in a single
	 * data retrieval for this view instance.
	 * @param rowMax to set
	 */
	public void setRowMax(int rowMax) {
		this.rowMax = rowMax;
	}

	/**
	 * Returns the epoch time corresponding to the local date and time of the most recent data request.
	 * @return epoch time, or 0 if the date and time cannot be parsed
	 */
	public long convertTime() {
		Date dd = null;
		try {
			// HOSTFORMAT is a shared static DateFormat, so parsing is serialized on it.
			synchronized (HostServer.HOSTFORMAT) {
				dd = HostServer.HOSTFORMAT.parse(localDate + " " + localTime);
			}
		}
		catch (ParseException e) {
			// Before any data request, date and time are null. The text "null null" fails to parse
			// and gives 0.
			return 0L;
		}
		return dd.getTime();
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(30);
		String name = getClass().getName();
		int i = name.lastIndexOf('.');
		s.append(name.substring(i + 1));
		s.append(' ');
		s.append(viewName);
		if (conv.status != null) {
			s.append('(');
			s.append(conv.status.toString(-2));
			s.append(')');
		}
		return s.toString();
	}
}
