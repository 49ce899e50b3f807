/*
 * Holds one target read from a TabularView row, with match deciding whether a user filter selects
 * it. contexts starts as a lone colon, so HostServer.loadTargets can append name-plus-colon
 * entries and match can look a name up as :NAME:. Equality needs product, system, context, server
 * and description to agree; hashCode uses the same fields except server, so equal objects still
 * hash alike.
 */
package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.IOException;

public class ServicePoint {
	public String product;
	public String system;
	public String context;
	public String description;
	public String status;		//Active/Inactive
	public String sysname;
	public String sysplex;
	public String server;
	public String contexts = ":";
	public VersionNumber version;
	
	private static final String PROD   = "APPLID";
	private static final String SYSNAME   = "SYSNAME";
	private static final String SYS    = "SYSTEM";
	private static final String DESC   = "DESC";
	private static final String STATUS = "STATUS";
	private static final String SYSPLEX = "SYSPLEX";
	private static final String SERVER = "USERID";
	private static final String CONTEXT = "CONTEXT";
	private static final String VER = "VERSION";
	private static final String REL = "RELEASE";
	private static final String MOD = "MODLEV";
	
	
	/**
	 * Constructor for ServicePoint
	 *
	 * @param g -- host TabularView
	 * @param row -- which row
	 */
	public ServicePoint(TabularView g, int row) throws IOException {
		product = g.getValue(row, PROD);
		sysname = g.getValue(row, SYSNAME);
		description = g.getValue(row, DESC);
		status = g.getValue(row, STATUS);
		system = g.getValue(row, SYS);
		sysplex = g.getValue(row, SYSPLEX);
		server = g.getValue(row, SERVER);
		context = g.getValue(row, CONTEXT);
		// RELEASE and MODLEV are parsed only when VERSION is non-empty; a non-numeric value there
		// throws NumberFormatException out of the constructor.
		int ver = 0, rel = 0, mod = 0;
		String temp = g.getValue(row, VER);
		if(temp.length() > 0) {
			ver = Integer.parseInt(temp);
			rel = Integer.parseInt(g.getValue(row, REL));
			mod = Integer.parseInt(g.getValue(row, MOD));
			this.version = new VersionNumber(ver, rel, mod);
		}
		// When the columns gave no usable version, for example VERSION empty, or 0 with RELEASE 0,
		// the description is tried as a version string. If that fails, version keeps its earlier
		// value, which is null when VERSION was empty.
		if(ver+rel == 0) {
			try { this.version = new VersionNumber(description); }
			catch(Exception e) { }
		}
	}
	
	/**
	 * Default constructor for ServicePoint
	 */
	public ServicePoint() {
		description = "";
		server = "";
		context = "";
		system = "";
		product = "";
	}
	
	@Override
	public int hashCode() {
		String t = product + system + context + description;
		return t.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ServicePoint) {
			ServicePoint him = (ServicePoint) o;
			if(this.product.equals(him.product) == false) return false;
			if(this.system.equals(him.system) == false) return false;
			if(this.context.equals(him.context) == false) return false;
			if(this.server.equals(him.server) == false) return false;
			if(this.description.equals(him.description) == false) return false;
			return true;
		}
		return false;
	}
	
	public boolean match(String pattern) {
		// A null pattern or ALL selects everything; otherwise comma-separated pieces are tried in
		// turn and the first hit returns true.
		if(pattern == null) return true;
		if(pattern.equalsIgnoreCase("ALL")) return true;
		String[] pieces = pattern.split(",");
		for(int i=0; i<pieces.length; i++) {
			String piece = pieces[i].trim().toUpperCase();
			String[] label = piece.split(":");
			// A SYSPLEX: or SYSNAME: label compares only that field; a miss still falls through to
			// the generic tests below using the whole labelled piece.
			if(label.length > 1) {
				if(label[0].equalsIgnoreCase("SYSPLEX")) {
					if(label[1].equalsIgnoreCase(this.sysplex)) return true;
				}
				else if(label[0].equalsIgnoreCase("SYSNAME")) {
					if(label[1].equalsIgnoreCase(this.sysname)) return true;
				}
			}
			if(piece.endsWith("*")) {
				// The piece without its star is a case-insensitive prefix for sysname, system or
				// sysplex, so PR* matches PROD1.
				int j = piece.length()-1;
				String temp = piece.substring(0, j);
				// prefix match; a name shorter than the prefix does not match
				if(this.sysname.regionMatches(true, 0, temp, 0, j)) return true;
				if(this.system.regionMatches(true, 0, temp, 0, j)) return true;
				if(this.sysplex.regionMatches(true, 0, temp, 0, j)) return true;
			}
			else {
				// The contexts lookup below is case-sensitive against the upper-cased piece, so
				// only upper-case context names can match.
				if(piece.equalsIgnoreCase(this.sysname)) return true;
				if(piece.equalsIgnoreCase(this.system)) return true;
				if(piece.equalsIgnoreCase(this.sysplex)) return true;
				// a generic is implied for contexts
				if(this.contexts.indexOf(":"+piece+":") >= 0) return true;
			}
		}
		return false;
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer(100);
		s.append("ServicePoint ");
		s.append(context);
		s.append('.');
		s.append(system);
		s.append('.');
		s.append(server);
		s.append('.');
		s.append(product);
		return s.toString();
	}
}
