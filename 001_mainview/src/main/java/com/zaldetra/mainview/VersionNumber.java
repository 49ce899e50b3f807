package com.zaldetra.mainview;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a host update level (ex. 4.5.0).
 *
 */
public final class VersionNumber implements Comparable<VersionNumber>, Serializable
{
	static private final long serialVersionUID = 1;
	/**
	 * Three dot-separated digit groups; find() lets the version sit inside longer text, and the
	 * first match wins.
	 */
	static private final Pattern vpat = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
	private String version;
	private int major, minor, sub;

	/**
	 * Instantiates a new version number.
	 *
	 * @param input a string containing a version of the form n.n.n
	 */
	public VersionNumber(String input)
	throws IllegalArgumentException
	{
		Matcher m = vpat.matcher(input);

		// For input such as "level 6.0.1 ready", version becomes "6.0.1" exactly as written; only
		// the int constructor pads the sub level.
		if (m.find())
	    {
		   version = m.group();
			// A digit group too large for an int throws NumberFormatException, which is an
			// IllegalArgumentException.
			major = Integer.parseInt(m.group(1));
			minor = Integer.parseInt(m.group(2));
			sub = Integer.parseInt(m.group(3));
	    }
		else
			throw new IllegalArgumentException("String does not contain a version");
	}
	
	/**
	 * Example: (6, 0, 1) gives "6.0.01" and (6, 0, 12) gives "6.0.12".
	 */
	public VersionNumber(int major, int minor, int sub)
	{
		this.major = major;
		this.minor = minor;
		this.sub = sub;
		
		StringBuffer temp = new StringBuffer(10);
		
		temp.append(major);
		temp.append('.');
		temp.append(minor);
		temp.append('.');
		// The sub level is always shown with at least two digits
		if (sub < 10)
			temp.append('0');
		temp.append(sub);
		
		this.version = temp.toString();
	}
	
	/**
	 * Leaves version null and all three numbers zero.
	 */
	protected VersionNumber()
	{
	}
	
	public int getMajor() 
	{
		return major;
	}
	
	public void setMajor(int v)
	{
		major = v;
		// Rebuilds the text through the int constructor, so it takes the padded sub form.
		version = new VersionNumber(major, minor, sub).version;
	}
	
	public int getMinor() 
	{
		return minor;
	}
	
	public void setMinor(int v)
	{
		minor = v;
		version = new VersionNumber(major, minor, sub).version;
	}
	
	public int getSub() 
	{
		return sub;
	}
	
	public void setSub(int v)
	{
		sub = v;
		version = new VersionNumber(major, minor, sub).version;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
	    return version;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
	    // Uses the same three numbers as equals, so equal versions hash alike whatever their text.
	    return (major * 31 + minor) * 31 + sub;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(VersionNumber v)
	{
		// Compares numerically, so 6.10.0 sorts after 6.9.0.
		if (this.major != v.major)
			return ((this.major < v.major) ? -1 : 1);
		if (this.minor != v.minor)
			return ((this.minor < v.minor) ? -1 : 1);
		if (this.sub != v.sub)
			return ((this.sub < v.sub) ? -1 : 1);
		
		return 0;
	}
	
	/**
	 * Determines if two host update levels are equal
	 *
	 * @param v is a host update level
	 * @return true if they are equal, else false
	 */
	public boolean equals(VersionNumber v)
	{
		// Equality ignores the text, so "6.0.1" and "6.0.01" are equal.
		if (v == null)
			return false;
		if (this == v)
			return true;
		if (this.major != v.major)
			return false;
		if (this.minor != v.minor)
			return false;
		if (this.sub != v.sub)
			return false; 
		return true;
	}

	public boolean equals(Object o)
	{
		if (o instanceof VersionNumber)
			return equals((VersionNumber) o);
		return false;
	}
}
