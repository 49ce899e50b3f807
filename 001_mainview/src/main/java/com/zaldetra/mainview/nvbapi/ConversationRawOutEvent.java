package com.zaldetra.mainview.nvbapi;

/**
 * Captures the raw request for host data.
 *
 */
public class ConversationRawOutEvent extends ConversationEvent
{
	static private final long serialVersionUID = 1;
	
	/**
	 * Held by reference, so it reflects later edits to the request buffer.
	 */
	private StringBuffer request;
	
	/**
	 * Instantiates a new conversation raw out event.
	 *
	 * @param conv the conv
	 * @param request the request
	 */
	public ConversationRawOutEvent(Conversation conv, StringBuffer request)
	{
		super(conv);
		
		this.request = request;
	}

	/**
	 * Gets the request.
	 *
	 * @return the request
	 */
	public StringBuffer getRequest()
	{
		return request;
	}
}
