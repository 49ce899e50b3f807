package com.zaldetra.mainview.nvbapi;

import java.io.IOException;

/**
 * Wrapper for MASS error messages.
 *
 */
public class HostErrorMessage extends IOException
{
	private static final long serialVersionUID = 1L;
	public String[] messages; 
	
	/**
	 * Instantiates a new host error message.
	 *
	 * @param msgs the msgs
	 */
	public HostErrorMessage(String[] msgs)
	{
		// The exception message is the first entry; an empty array throws
		// ArrayIndexOutOfBoundsException.
		super(msgs[0]);
		this.messages = msgs;
	}

}
