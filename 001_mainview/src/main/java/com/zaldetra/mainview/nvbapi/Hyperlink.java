package com.zaldetra.mainview.nvbapi;

/**
 * Hyperlink
 *
 * Defines a possible hyperlink on a field in a JFC
 *
 */
public class Hyperlink {
	/** column name */
	public String col;
	/** comparison operator */
	public String op;
	/** condition */
	public String cond;
	/** button text */
	public String text;
	
	/**
	 * Construct a Hyperlink definition from a &lt;hlink&gt; structure
	 *
	 * <pre>
	 * &lt;hlink col="SESS" op="GT" cond="0"&gt;Multiborder&lt;/hlink&gt;
	 * </pre>
	 */ 
	public Hyperlink(XML link) {
		this.col = link.getAttribute("col");
		this.op = link.getAttribute("op");
		this.cond = link.getAttribute("cond");
		this.text = link.getValue();
	}
	
	/**
	 * Example: the hlink shown above prints as {SESS GT 0?Multiborder}.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append('{');
		sb.append(col);
		sb.append(' ');
		sb.append(op);
		sb.append(' ');
		sb.append(cond);
		sb.append('?');
		sb.append(text);
		sb.append('}');
		return sb.toString();
	}
}
