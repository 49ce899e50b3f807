package com.zaldetra.mainview.nvbapi;

/**
 * Captures the pertinent data associated with an XML response from the host.
 * 
 */
public class ConversationXMLInEvent extends ConversationEvent
{
	static private final long serialVersionUID = 1;
	
	private XML xml;

	/**
	 * Returns the XML response
	 * 
	 * @return The XML response from the host system.
	 */
	public XML getXML()
	{
		return xml;
	}

	/** The request. */
	private XML request;

	/**
	 * Returns the request from the client.
	 * 
	 * @return request .
	 */
	public XML getRequest()
	{
		return request;
	}

	/**
	 * Constructor
	 * 
	 * @see com.zaldetra.mainview.nvbapi.ConversationEvent#ConversationEvent(Conversation)
	 * 
	 * @param source
	 *            Source of the event.
	 * @param xml
	 *            Response XML document.
	 * @param request
	 *            Request XML document.
	 */
	public ConversationXMLInEvent(Conversation source, XML xml, XML request)
	{
		// Pairs the host response with the request that produced it; both are held as given.
		super(source);
		this.xml = xml;
		this.request = request;
	}
}
