package com.zaldetra.mainview.nvbapi;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * Maintains a set of values for the single row of a detail view.
 *
 */
public class DetailView extends View
{
	private Properties elements;
	
	public DetailView(String name, Conversation conversation, boolean returnAll, String where)
	throws IOException
	{
		super(name, conversation, where, null);

		init(returnAll);
	}

	public DetailView(ViewDefinition def, Conversation conversation, boolean returnAll, String where)
	throws IOException
	{
		super(def, conversation, where, null);
		
		init(returnAll);
	}
	
	public DetailView(String name, Conversation conversation, boolean returnAll, String where, ViewListener exit)
	throws IOException
	{
		super(name, conversation, where, exit);

		init(returnAll);
	}

	/**
	 * Reloads the row values from the host.
	 * @throws IOException 
	 */
	public void refresh() throws IOException
	{
		// Asks for tagged rows starting at "1" with a limit of "2", but only the first row is
		// used.
		XML data = conv.dataGet(Conversation.TAGGED, "1", "2");
		// No rows at all is reported as an IOException naming the view.
		if (data.getSize() == 0) throw new IOException(viewName + " has no data");
	
		XML row = data.getElement(0);

		// A fresh set each refresh, so values missing from the new row are dropped.
		elements = new Properties();
		
		totalRows = 1;
		localTime = data.getAttribute(Constants.LOCALTIME);
		localDate = data.getAttribute(Constants.LOCALDATE);

		Iterator e = row.iterator();
		while (e.hasNext())
		{
			XML ele = (XML) e.next();
			// Keyed by the row element's "c" attribute, value trimmed; a repeated key keeps the
			// later value.
			elements.setProperty(ele.getAttribute("c"), ele.getValue().trim());
		}
	}
	
	/**
	 * Gets the current value of a field in a view. The most recent value of the view 
	 * is returned. Defaults to the first row.
	 * 
	 * @param field The field that contains the data
	 * @return The value of the field
	 */
	public String getValue(Field field)
	throws IOException
	{
		return getValue(0, field);
	}

	/**
	 * Gets the current value of a field in a view. The most recent value of the view 
	 * is returned. Defaults to the first row.
	 * 
	 * @param field The name of the field that contains the data
	 * @return The value of the field
	 */
	public String getValue(String field)
	throws IOException
	{
		return getValue(0, field);
	}
	
	/**
	 * The row index is not used; a constant field returns its second header, and an unknown id
	 * gives null.
	 */
	public String getRawValue(int r, Field field) throws IOException
	{
		if (field.dataType == Field.CONSTANT)
			return field.hdr2;
		else
			return elements.getProperty(field.id);
	}
}
