package com.zaldetra.mainview.nvbapi;

/**
 * Carries an XML request to listeners, held as given.
 */
public class ConversationXMLOutEvent extends ConversationEvent
{
	static private final long serialVersionUID = 1;
	
	private XML xml;

	/**
	 * Returns the XML request
	 * 
	 * @return The XML request.
	 */
	public XML getXML()
	{
		return xml;
	}

	/**
	 * Constructor
	 * 
	 * @see com.zaldetra.mainview.nvbapi.ConversationEvent#ConversationEvent(Conversation)
	 * 
	 * @param source
	 *            Source of the event.
	 * @param xml
	 *            XML request document.
	 */
	public ConversationXMLOutEvent(Conversation source, XML xml)
	{
		super(source);
		this.xml = xml;
	}
}
