package com.zaldetra.mainview.nvbapi;

/**
 * Captures the pertinent data associated with a status response from the host.
 * 
 */
public class ConversationStatusEvent extends ConversationEvent
{
	static private final long serialVersionUID = 1;
	
	/** The status. */
	private XML status;

	  /**
   * Gets the status.
   * 
   * @return the status
   */
	public XML getStatus()
	{
		return status;
	}

	/** The messages. */
	private String messages[];

	/**
	 * Instantiates a new conversation status event.
	 * 
	 * @param conv
	 *            the conv
	 * @param status
	 *            the status
	 * @param rc
	 *            the rc
	 * @param messages
	 *            the messages
	 */
	public ConversationStatusEvent(LiveConv conv, XML status, int rc, String[] messages)
	{
		// The source must be a LiveConv, not any Conversation.
		super(conv);

		this.status = status;
		// The return code is passed separately rather than read from status.
		returnCode = rc;
		// Kept as given; may be null when the host sent no messages.
		this.messages = messages;
	}

	/**
	 * @return Returns the returnCode.
	 */
	public int getReturnCode()
	{
		return returnCode;
	}

	/** The return code. */
	private int returnCode;

	/**
	 * Gets the messages.
	 * 
	 * @return the messages
	 */
	public String[] getMessages()
	{
		return messages;
	}

}
