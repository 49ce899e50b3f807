/*
 * Holds the fixed strings for building request XML and reading response XML: element names,
 * attribute names, attribute values and a few text fragments. Field reads its column attributes
 * and header elements by these names, DetailView reads the local date and time attributes, and
 * Conversation builds its view-set request with view-parm children.
 */
package com.zaldetra.mainview.nvbapi;

/**
 * Utility class holding the tag and attribute names used by
 * {@link Conversation}.
 */
final class Constants
{
	// Request XML Tags
	protected static final String ACCESS = "access";
	protected static final String ACT_PARM = "act-parm";
	protected static final String ACTION_EXECUTE = "action-execute";
	protected static final String CONTROLREQ = "control-req";
	protected static final String DATA_GET = "data-get";
	protected static final String DICTIONARYSET = "dictionary-set";
	protected static final String EXTRACT = "extract";
	/**
	 * HEADER1, HEADER2 and HEADER3 are joined around one value to form the opening processing
	 * instruction, giving <?nvbapi l="value" reqtok="0"?>; ConversationWriter only handles
	 * responses that begin with HEADER1 followed by a space.
	 */
	protected static final String HEADER1 = "<?nvbapi";
	protected static final String HEADER2 = " l=\"";
	protected static final String HEADER3 = "\" reqtok=\"0\"?>";
	protected static final String INLINEVIEW = "inline-view";
	protected static final String MAP_GET = "map-get";
	protected static final String OPEN = "open";
	protected static final String SESSIONREQ = "session-req";
	protected static final String STREAMSEND = "streamsend";
	protected static final String TIME_SET = "time-set";
	protected static final String VIEWPARM = "view-parm";
	protected static final String VIEWSET = "view-set";
	// Response XML Tags
	protected static final String CONTROLRESP = "control-resp";
	/**
	 * Field finds the HDR1 and HDR2 child elements; a null hdr2 value becomes an empty string, but
	 * hdr1 has no such guard.
	 */
	protected static final String HDR1 = "hdr1";
	protected static final String HDR2 = "hdr2";
	protected static final String MESSAGES = "messages";
	protected static final String OPENRESP = "open-resp";
	protected static final String SESSIONRESP = "session-resp";	
	protected static final String STATUS = "status";
	// Response XML Tag Attributes
	protected static final String COMMAND = "command"; 	
	protected static final String CONTEXT = "context";
	protected static final String COL= "col";	
	protected static final String COND = "cond";	
	protected static final String COUNTRY = "country";
	/**
	 * Field compares this attribute's value with Field.TYPES and stores the matching index; an
	 * unlisted value leaves the type as CHAR.
	 */
	protected static final String DATATYPE = "data-type";
	protected static final String DATE = "date";
	/**
	 * The entries sit at the indexes that equal Conversation.TAGGED (0) and MAPPED (1), so
	 * reordering them breaks that pairing.
	 */
	protected static final String[] DG_TYPE = { "tagged", "mapped" };
	protected static final String FORM = "form";	
	protected static final String ID = "id";
	protected static final String LANGUAGE = "language";
	protected static final String LASTCC = "last-cc";
	/**
	 * DetailView.refresh copies this attribute and the next one from the data-get response into
	 * its view state.
	 */
	protected static final String LOCALDATE = "local-date";
	protected static final String LOCALTIME = "local-time";
	protected static final String NAME = "name";
	protected static final String NEWID = "newid";
	protected static final String NUMBER_MSG = "number-msg";
	protected static final String NUMROWS = "numrows";
	/**
	 * Field parses the offset and width values as ints and sets end = offset + width, so offset 4
	 * and width 8 give end 12; a non-numeric value throws NumberFormatException.
	 */
	protected static final String OFFSET = "offset";
	protected static final String OP = "op";	
	protected static final String PRODUCT = "product";
	protected static final String QWHERE = "qwhere";
	protected static final String RC = "rc";
	protected static final String REFRESH = "refresh";
	protected static final String RETURNALL = "return-all";	
	protected static final String ROW = "row";
	protected static final String SERVER = "server";
	protected static final String STARTROW = "startrow";	
	protected static final String SYMBOL = "symbol";
	protected static final String SYSNAME = "sysname";
	protected static final String SYSTEM = "system";
	protected static final String TARGET = "target";
	protected static final String TIME = "time";
	protected static final String DURATION = "duration";
	protected static final String UNITS = "units";	
	protected static final String TOTALROWS = "total-rows";
	protected static final String TYPE = "type";
	protected static final String VERSION = "version";
	protected static final String VISIBLE = "visible";
	protected static final String WHERE = "where";
	protected static final String WIDTH = "width";	
	protected static final String PASSPHRASE = "passphrase";
	// Response XML Tag Attribute Values
	protected static final String ACTIVE = "Active";
	protected static final String CRNL = "\r\n";
	/**
	 * Indexing by a nibble from 0 to 15 gives its uppercase hex digit, so 10 gives 'A'.
	 */
	protected static final String HEXDIGITS = "0123456789ABCDEF";
	protected static final String NO = "no";
	protected static final String YES = "yes";
	protected static final String CDATAHEAD = "<![CDATA[";
	protected static final String CDATATAIL = "]]>";
}
