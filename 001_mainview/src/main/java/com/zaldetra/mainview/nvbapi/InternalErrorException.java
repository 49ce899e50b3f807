package com.zaldetra.mainview.nvbapi;

import java.io.IOException;

/**
 * <b>thrown when a requested view is not found on a target</b>
 */
public class InternalErrorException extends IOException {

	/**
	 * Constructor for InternalErrorException
	 *
	 * @param view requested view id
	 * @param target the target that was searched for the view
	 */
	public InternalErrorException(String view, String target) {
		// Example: view ABC on target T1 gives "View ABC not found on T1".
		super("View " + view + " not found on " + target);
	}
}
