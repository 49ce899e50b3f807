package com.zaldetra.mainview.nvbapi;

/**
 * Captures the raw response from the host data and the request that originated
 * that response.
 *
 */
public class ConversationRawInEvent extends ConversationEvent
{
	static private final long serialVersionUID = 1;
	
	String response;
	/**
	 * The buffer is held by reference, so later edits to the request show here.
	 */
	StringBuffer request;
	
	/**
	 * Instantiates a new conversation raw in event.
	 *
	 * @param conv the conv
	 * @param resp the resp
	 * @param request the request
	 */
	public ConversationRawInEvent(Conversation conv, String resp, StringBuffer request)
	{
		super(conv);
		
		response = resp;
		this.request = request;
	}

	/**
	 * Gets the response.
	 *
	 * @return the response
	 */
	public String getResponse()
	{
		return response;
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
	
	/**
	 * Sets the response.
	 *
	 * @param value the new response
	 */
	public void setResponse(String value)
	{
		// All listeners get the same event object, so a replaced response is what later listeners
		// see.
		response = value;
	}

}
