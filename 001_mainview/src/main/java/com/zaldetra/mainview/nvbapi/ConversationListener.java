package com.zaldetra.mainview.nvbapi;

import java.util.EventListener;

/**
 * Interface to allow listeners to subscribe to conversation events.
 *
 */
public interface ConversationListener extends EventListener
{
	/**
	 * Called once per registration, on the thread that runs the broadcast.
	 */
	void eventPerformed(ConversationEvent event);
}
