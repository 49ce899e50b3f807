package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.IOException;
import java.io.Writer;

/**
 * Listener that writes raw host responses to a Writer as key=value lines, split into one line per
 * map element or data row.
 */
public class ConversationWriter implements ConversationListener
{
	private Writer writer;
	private String id;
	private String product = "unknown";
	private String view = "unknown";
	private String target = "UNKNOWN";
	private StringBuffer response;
	private static final String CRLF = "\r\n";

	/**	
	 * Instantiates a new ConversationWriter.
	 *
	 * @param writer is a writer.
	 * @throws IOException.
	 */	
	public ConversationWriter(Writer writer) throws IOException
	{
		this.writer = writer;
	}

	/**	
	 * Does nothing; the writer is closed by flush().
	 *
	 * @throws IOException.
	 */	
	public void close() throws IOException
	{
	}
	
	/**	
	 * Closes the writer.
	 *
	 * @throws IOException.
	 */
	public void flush() throws IOException
	{
		// Closes the writer; nothing further can be written through this object.
		writer.close();
	}
	
	/**	
	 * Closes the current writer and replaces it with a new writer.
	 *
	 * @param writer is the new writer.
	 * @throws IOException.
	 */
	public void updateWriter(Writer writer) throws IOException
	{
		// The old writer is closed before the new one takes its place.
		this.writer.close();
		this.writer = writer;
	}
	
	/**	
	 * Writes the hostName and canonicalHostName to the current writer.
	 *
	 * @param hostName is the name of the host system.
	 * @param canonicalHostName is the canonical name of the host system.
	 */
	public synchronized void captureHostName(String hostName, String canonicalHostName)
	{
		try 
		{
			writer.write("hostName=" + hostName);
			writer.write(CRLF);
			writer.write(CRLF);
			writer.write("canonicalHostName=" + canonicalHostName);
			writer.write(CRLF);
			writer.write(CRLF);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**	
	 * Writes the host level to the current writer.
	 *
	 * @param hostLvl is the version number of the host.
	 */
	public synchronized void captureHostLvl(VersionNumber hostLvl)
	{
		try 
		{
			writer.write("hostLvl=" + hostLvl.toString());
			writer.write(CRLF);
			writer.write(CRLF);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**	
	 * Responsible for formatting and printing out the XML to the current writer depending on the type 
	 * of response from the host.
	 *
	 * @param key is the start tag of the XML.
	 * @throws IOException
	 */
	private void split(String key) throws IOException
	{
		// Example with key "<row": "<data x><row 1/><row 2/></data>" writes id=<data x>, then
		// id1=<row 1/>, id2=<row 2/>, id3=</data>.
		writer.write(id + "=");
		int i = response.indexOf(key);
		if (i < 0) 
		{
			writer.write(response.toString());
			writer.write(CRLF);
			writer.write(CRLF);
			return;
		}
		writer.write(response.substring(0, i));
		response.delete(0, i);
		writer.write(CRLF);
		
		int j = 1;
		do
		{
			// Searching from 5 skips the key at position 0; with no later key the cut falls at the
			// last closing tag, and below 5 the rest is taken.
			i = response.indexOf(key, 5);
			if (i < 0) i = response.lastIndexOf("</");
			if (i < 5) i = response.length();
			writer.write(id + j + "=" + response.substring(0, i) + CRLF);
			response.delete(0, i);
			j++;
		} 
		while(response.length() > 0);
		
		writer.write(CRLF);
	}  
	
	/**	
	 * Responsible for capturing the host response and transform it into an appropriate format before
	 * calling another method to write them into a file.
	 *
	 * @param event is the ConversationRawInEvent used to capture the host response.
	 */
	@Override
	public synchronized void eventPerformed(ConversationEvent event) 
	{
		if (event instanceof ConversationRawInEvent) 
		{
			response = new StringBuffer(((ConversationRawInEvent) event).getResponse());
			// Responses under 25 characters or without the "<?nvbapi " header are ignored; the
			// header up to its first '>' is removed.
			if (response.length() < 25) return;
			if (!response.substring(0,9).equalsIgnoreCase("<?nvbapi ")) return;
			int i = response.indexOf(">");
			response.delete(0, i+1);
		
			i = response.indexOf("product=");
			if (i > 0) 
			{
				// The value is taken from a 10-character window: product="ABC" view gives ["",
				// "ABC", " view"], so ABC.
				String[] parse = response.substring(i+8, i+18).split("\"");
				product = parse[1];
			}
		
			i = response.indexOf("view=");
			if (i > 0) 
			{
				String[] parse = response.substring(i+5, i+15).split("\"");
				view = parse[1];
			}
		
			i = response.indexOf("target=");
			if (i > 0) 
			{
				String[] parse = response.substring(i+7, i+17).split("\"");
				// A target starting with '*' keeps the previous target.
				if (parse[1].charAt(0) != '*') target = parse[1];
			}
		
			// Fields persist between events, so a response without an attribute reuses the last
			// value seen.
			id = target + "." + product + "." + view;
			i = response.indexOf("<");
			try 
			{
				// Only map and data responses are written; any other type writes nothing.
				if (response.substring(i+1, i+4).equals("map")) 
				{
					id = id + ".MAP";
					split("<element");
				}
		        else if (response.substring(i+1, i+5).equals("data")) 
		        {
		        	i = response.indexOf("startrow=");
		        	if (i > 0) 
		        	{
		        		// Skips startrow=" to take the quoted value; rows past the first get keys
		        		// such as T.P.V.21. so pages stay distinct.
		        		String startrow = response.substring(i+10, response.indexOf("\"", i+10));
		        		if (!startrow.equals("0") && !startrow.equals("1")) id = id + "." + startrow + ".";
		        	}
		          split("<row");
		        }
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
