package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;

import javax.help.HelpBroker;

/**
 * This base class describes a single page in a setup notebook
 *
 */
public abstract class SetupPage extends DialogPage {
	
	/**
	 * Shared setup container. Pages edit its config and copy it to the live configuration in
	 * apply().
	 */
	protected Setup setup;
	
	/**
	 * Create a new page
	 * @param us application
	 * @param st setup container
	 */
	public SetupPage(DataServer us,Setup st) {
		super(us);
		setup = st;
	}

	/**
	 * Notification that this page was selected by the user.
	 */
	protected void tabSelected() {
	}
	
	/**
	 * User has elected to apply the changes made to the pages in the Setup
	 * dialog.
	 */
	protected abstract void apply();
	
	/**
	 * Invoke help action for this panel
	 */
	public void help() {
    	// Default help topic for pages that do not override this.
    	HelpBroker helpBroker = JHelpAction.getHelpBroker();
    	helpBroker.setCurrentID("setup"); // NON-NLS-1
    	helpBroker.setDisplayed(true);
	}

}
