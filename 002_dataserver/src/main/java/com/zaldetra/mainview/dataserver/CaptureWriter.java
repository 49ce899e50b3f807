/*
 * Turns each raw NVBAPI response heard by the listener into lines of a capture file on the given
 * Writer, which opens with a hostName/hostLvl header. eventPerformed strips the
 * processing-instruction header and reads the product, view and target attributes into an id. It
 * then hands map or data responses to split, which writes one id-keyed line per element or row.
 * flush closes the Writer.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.nvbapi.ConversationEvent;
import com.zaldetra.mainview.nvbapi.ConversationListener;
import com.zaldetra.mainview.nvbapi.ConversationRawInEvent;

import java.io.IOException;
import java.io.Writer;

public class CaptureWriter implements ConversationListener
{
	private Writer sim;
	private String id;
	private String product = "unknown";
	private String view    = "unknown";
	/**
	 * product, view and target keep their last values across events, so a response lacking an
	 * attribute reuses the earlier one.
	 */
	private String target  = "UNKNOWN";
	private StringBuffer response;
	private static final String CRLF = "\r\n";

	public CaptureWriter(Writer sim) throws IOException
	{
		this.sim = sim;
		sim.write("hostName=Simulation" + CRLF);			// Setup the hostname
		sim.write("hostLvl=1.0" + CRLF + CRLF);
	}

	public void close() throws IOException
	{
		// no-op
	}

	public void flush() throws IOException
	{
		sim.close();
	}


	/**
	 * Writes the text before the first key as "id=", then numbers each later chunk. For
	 * "<data><row a/><row b/></data>" this gives id=<data>, id1=<row a/>, id2=<row b/>,
	 * id3=</data>, then a blank line.
	 */
	private void split(String key) throws IOException
	{
		sim.write(id + "=");
		int i = response.indexOf(key);
		if (i < 0)
		{
			sim.write(response.toString());
			sim.write(CRLF);
			sim.write(CRLF);
			return;
		}

		// Write the first record
		sim.write(response.substring(0, i));
		response.delete(0, i);
		sim.write(CRLF);

		for (int j = 1; ; j++)
		{
			// Searching from offset 5 skips the key already sitting at position 0.
			i = response.indexOf(key, 5);
			if (i < 0)		// reached the end
				i = response.lastIndexOf("</");
			if (i < 5)		// still nothing
				i = response.length();
			sim.write(id + j + "=" + response.substring(0, i) + CRLF);
			response.delete(0, i);
			if (response.length() <= 0) 
				break;
		}
		sim.write(CRLF);
	}

	public void eventPerformed(ConversationEvent event)
	{
		if (event instanceof ConversationRawInEvent)
		{
			response = new StringBuffer(((ConversationRawInEvent)event).getResponse());
			// Header has to be at least 25 characters
			if (response.length() < 25)
				return;
			if (!(response.substring(0, 9).equalsIgnoreCase("<?nvbapi ")))
				return;
			int i = response.indexOf(">");
			response.delete(0, i+1);		// discard header
			i = response.indexOf("product=");
			if (i > 0)
			{
				// For product="X" the substring is "X" with its quotes, and the split yields an
				// empty string and X, so parse[1] is the value.
				String parse[] = response.substring(i+8, response.indexOf("\"", i+9) + 1).split("\"");
				product = parse[1];
			}
			i = response.indexOf("view=");
			if (i > 0)
			{
				String parse[] = response.substring(i+5, response.indexOf("\"", i+6) + 1).split("\"");
				view = parse[1];
			}
			i = response.indexOf("target=");
			if (i > 0)
			{
				String parse[] = response.substring(i+7, response.indexOf("\"", i+8) + 1).split("\"");
				// A value starting with '*' leaves the previous target in place.
				if (parse[1].charAt(0) != '*') 		// wildcard
					target = parse[1];
			}
			
			id = target + "." + product + "." + view;
			// Find first tag inside <nvbapi>
			i = response.indexOf("<");
			try
			{
				if (response.substring(i+1, i+4).equals("map"))
				{
					id += ".MAP";
					split("<element");
				}
				else if (response.substring(i+1, i+5).equals("data"))
					split("<row");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
