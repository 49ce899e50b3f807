package com.zaldetra.mainview.nvbapi;

/**
 * Represents data about a field (column) in a view.
 *
 */
public final class Field
{
	/**
	 * The field name.
	 */
	public String name;
	
	/**
	 * The field id.
	 */
	public String id;
	
	/**
	 * The first header.
	 */
	public String hdr1;
	
	/**
	 * The second header.
	 */
	public String hdr2;
	
	/**
	 * A list of hyperlinks or null if there are no hyperlinks defined.
	 */
	public Hyperlink[] hyperlinks;
	
	/**
	 * Denotes the type of data this column contains.
	 */
	public static final int CHAR = 0;
	public static final int NUMBER = 1;
	public static final int HEX = 2;
	public static final int DATE = 3;
	public static final int TIME = 4;
	public static final int CONSTANT = 5;
	
	/**
	 * Positions must match the numeric type constants above.
	 */
	public static final String[] TYPES = new String[] {"char", "number", "hex", "date", "time", "constant"};
	
	public int dataType = CHAR;
	public int width;
	
	// For internal use only
	// Position in a row
	int offset;
	
	// For internal use only
	int end;

	/**
	 * Instantiates a new field.
	 *
	 * @param col the col
	 */
	public Field(XML col)
	{
		id = col.getAttribute(Constants.ID);
		name = col.getAttribute(Constants.NAME);
		// Missing or non-numeric offset or width throws NumberFormatException.
		offset = Integer.parseInt(col.getAttribute(Constants.OFFSET));
		width = Integer.parseInt(col.getAttribute(Constants.WIDTH));
		// end is exclusive: offset 10 and width 5 give end 15.
		end = offset + width;
		hdr1 = col.findElement(Constants.HDR1).getValue().trim();
		String h2 = col.findElement(Constants.HDR2).getValue();
		// A missing second header value becomes "" rather than null.
		hdr2 = (h2 == null) ? "" : h2.trim();
		h2 = col.getAttribute(Constants.DATATYPE);
		// An unknown data-type keeps the default CHAR.
		for (int i = 0; i < TYPES.length; i++)
		{
			if (h2.equals(TYPES[i]))
			{
				dataType = i;
				break;
			}
		}
		
		// hyperlinks stays null when there is no hyperlinks element.
		XML hyper = col.findElement("hyperlinks");
		if (hyper != null)
		{
			hyperlinks = new Hyperlink[hyper.size()];
			for (int i = 0; i < hyper.size(); i++)
			{
				XML link = hyper.elementAt(i);
				hyperlinks[i] = new Hyperlink(link);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer(30);
		
		s.append("Field ");
		s.append(name);
		s.append('(');
		s.append(hdr1);
		s.append('-');
		s.append(hdr2);
		s.append(')');
		
		return s.toString();
	}
}
