package com.zaldetra.mainview.nvbapi;

import java.util.EventObject;

/**
 * Base of every event passed to ConversationListener; the source is always a Conversation.
 */
abstract public class ConversationEvent extends EventObject
{
	static final private long serialVersionUID = 1;
	
	/**
	 * Instantiates a new conversation event.
	 *
	 * @param source the source
	 */
	public ConversationEvent(Conversation source)
	{
		super(source);
	}

}
