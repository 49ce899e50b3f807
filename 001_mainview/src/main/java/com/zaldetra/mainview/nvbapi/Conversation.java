package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

/**
 * Abstract base class for interacting with a MASS.
 *
 */
public abstract class Conversation
{
	/**
	 *  Request type to tag the data.
	 */
	public static final int TAGGED = 0;
	
	/**
	 * Request type to get the mapped data.
	 */
	public static final int MAPPED = 1;

	/**
	 * Minimum host version to support hyperlinks.
	 */
	public static final VersionNumber HYPERLINKLEVEL = new VersionNumber(6, 0, 1);

	/**
	 * Last {@link com.zaldetra.mainview.nvbapi.XML XML} response returned from the
	 * server.
	 */
	public XML status = null;

	/**
	 * <b>Internal use - Current View Setting Info.</b>
	 */
	ViewDefinition currentView = null;

	/**
	 * <b>Internal use - Listener Management.</b>
	 */
	Vector<ConversationListener> listeners = new Vector<ConversationListener>(3);

	/**
	 * Used to control refreshing of view settings when changing the current
	 * view.
	 * To refresh call setRefreshOn(); to stop refreshing call setRefreshOff(). 
	 */
	boolean refresh = true; 

	/**
	 * The socket timeout.
	 */
	int timeout = 0;

	/**
	 * Only subclasses can create a Conversation.
	 */
	protected Conversation()
	{
	}
	
	/**
	 * Adds a listener to this Conversation.
	 *
	 * @param listener to add.
	 */
	public void addListener(ConversationListener listener)
	{
		// The same listener can be added twice and is then told of each event twice.
		listeners.add(listener);
	}

	/**
	 * Removes a listener to this Conversation.
	 *
	 * @param listener listener to remove.
	 * @return true if successful, false if not
	 */
	public boolean removeListener(ConversationListener listener)
	{
		// Removes only the first registration of the listener.
		return listeners.removeElement(listener);
	}

	/**
	 * Broadcast the indicated event to all listeners.
	 *
	 * @param event The event to broadcast.
	 */
	void shout(ConversationEvent event)
	{
		// Listeners run in the order added, on the calling thread; an exception from one stops the
		// rest.
		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.elementAt(i).eventPerformed(event);
		}
	}

	/**
	 * Starts a conversation with the MainView host at the specified ServicePoint.
	 *
	 * @throws IOException
	 * @param context
	 * @param system
	 * @param server
	 * @param product
	 * @return The response XML, may be null.
	 * @see ServicePoint
	 */
	public abstract XML access(String context, String system, String server, String product) throws IOException;

	/**
	 * Starts a conversation with the MainView host at the specified ServicePoint.
	 *
	 * @param sp A {@link ServicePoint ServicePoint}
	 * @throws IOException Will be a subclass of IOException.
	 * @see ServicePoint
	 */
	public void access(ServicePoint sp) throws IOException
	{
		// Fields are passed in the order context, system, server, product.
		access(sp.context, sp.system, sp.server, sp.product);
	}

	/**
	 * Changes the current view. 
	 *
	 * @param view Name of the new view.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */	
	public void viewSet(String view, boolean returnAll)
	throws IOException
	{
		// currentView is set before the request is sent, so it changes even if the send throws.
		XML vs = new XML(Constants.VIEWSET);
		currentView = new ViewDefinition(view);
		viewSet(vs, currentView, returnAll);
	}

	/**
	 * Changes the current view. 
	 *
	 * @param vdef The new view to change to.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */
	public void viewSet(ViewDefinition vdef, boolean returnAll)
	throws IOException
	{
		XML vs = new XML(Constants.VIEWSET);
		currentView = vdef;
		viewSet(vs, vdef, returnAll);
	}

	/**
	 * Every public viewSet overload comes here with vs already holding any view-parm children.
	 */
	abstract void viewSet(XML vs, ViewDefinition vdef, boolean returnAll)
	throws IOException;

	/**
	 * Changes the current view.
	 * This method should be used if one view-parm is required by the view. 
	 *
	 * @param view Name of the new view.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @param viewParm The value of the <b>one</b> view-parm defined in the view.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */
	public void viewSet(String view, boolean returnAll, String viewParm)
	throws IOException
	{
		XML vs = new XML(Constants.VIEWSET);
		// Exactly one view-parm child is added, holding the value as given.
		vs.addElement(Constants.VIEWPARM, viewParm);
		currentView = new ViewDefinition(view);
		viewSet(vs, currentView, returnAll);
	}

	/**
	 * Changes the current view.
	 * This method should be used if one view-parm is required by the view. 
	 *
	 * @param vdef The new view to change to.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @param viewParm The value of the <b>one</b> view-parm defined in the view.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */
	public void viewSet(ViewDefinition vdef, boolean returnAll, String viewParm)
	throws IOException
	{
		XML vs = new XML(Constants.VIEWSET);
		vs.addElement(Constants.VIEWPARM, viewParm);
		currentView = vdef;
		viewSet(vs, vdef, returnAll);
	}

	/**
	 * Changes the current view.<br>
	 * 
	 * This method should be used if more than one view-parm is required by the view
	 *
	 * @param view Name of the new view.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @param viewParm The values of the view-parms defined in the view.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */
	public void viewSet(String view, boolean returnAll, String[] viewParm)
	throws IOException
	{
		XML vs = new XML(Constants.VIEWSET);
		// Parms are added in array order; an empty array adds none, and a null array throws before
		// currentView changes.
		for (int i = 0; i < viewParm.length; i++)
			vs.addElement(Constants.VIEWPARM, viewParm[i]);
		currentView = new ViewDefinition(view);
		viewSet(vs, currentView, returnAll);
	}

	/**
	 * Changes the current view.<br>
	 * 
	 * This method should be used if more than one view-parm is required by the view
	 *
	 * @param vdef The new view to change to.
	 * @param returnAll Determines what columns are returned if <code>true</code>. If it is
	 * 	<code>false</code> only the columns currently visible to the user are returned.
	 * @param viewParm The values of the view-parms defined in the view.
	 * @throws IOException Will be a subclass of IOException.
	 * @see ViewDefinition
	 */
	public void viewSet(ViewDefinition vdef, boolean returnAll, String[] viewParm)
	throws IOException
	{
		XML vs = new XML(Constants.VIEWSET);
		for (int i = 0; i < viewParm.length; i++)
			vs.addElement(Constants.VIEWPARM, viewParm[i]);
		currentView = vdef;
		viewSet(vs, vdef, returnAll);
	}

	/**
	 * Sends a time setting to the host.
	 *
	 * @param time Value in System.currentTimeMillis() format.
	 * @throws IOException Will be a subclass of IOException.
	 */
	 public abstract void timeSet(long time)
	 throws IOException;

	/**
	 * Execute an action.  Sets the window context to 0 for the action.
	 *
	 * @param action The action name.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(String action)
	throws IOException;

	/**
	 * Execute an action.  Sets the window context to 0 for the action.
	 *
	 * @param action The action name.
	 * @param parm The action parameter.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(String action, String parm)
	throws IOException;

	/**
	 * Execute an action.  Sets the window context to 0 for the action.
	 *
	 * @param action The action name.
	 * @param parms The list of action parameters.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(String action, String[] parms)
	throws IOException;

	/**
	 * Execute an action.
	 *
	 * @param id The window context.
	 * @param action The action name.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(int id, String action)
	throws IOException;

	/**
	 * Execute an action.
	 *
	 * @param id The window context.
	 * @param action The action name.
	 * @param parm The action parameter.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(int id, String action, String parm)
	throws IOException;

	/**
	 * Execute an action.
	 *
	 * @param id The window context.
	 * @param action The action name.
	 * @param parms The list of action parameters.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void actionExecute(int id, String action, String[] parms)
	throws IOException;

	/**
	 * Gets a rowset.  Retrieves all rows in the View.
	 *
	 * @param type Defined above.
	 * @throws IOException Will be a subclass of IOException.
	 * @return The XML {@link com.zaldetra.mainview.nvbapi.XML XML} response
	 * 	document with the data-get-resp tag.
	 */
	public XML dataGet(int type)
	throws IOException
	{
		// Starts at row "1" with no row limit; both where clauses come from currentView, or null
		// when no view is set.
		return dataGet(type, "1", null, (currentView == null) ? null : currentView.qwhere, (currentView == null) ? null : currentView.where);
	}

	/**
	 * Gets a rowset.  Retrieves a subset of the view.
	 *
	 * @param type Defined above.
	 * @param startrow The first row to return.
	 * @param numRows The maximum number of rows to return.
	 * @throws IOException Will be a subclass of IOException.
	 * @return The XML {@link com.zaldetra.mainview.nvbapi.XML XML} response
	 * 		document with the data-get-resp tag.
	 */
	public XML dataGet(int type, String startrow, String numRows)
	throws IOException
	{
		return dataGet(type, startrow, numRows, (currentView == null) ? null : currentView.qwhere, (currentView == null) ? null : currentView.where);
	}

	/**
	 * Gets a rowset.  Retrieves a subset of the view on the host and returns
	 * a subset based on the dynamic where clause.
	 *
	 * @param type Defined above.
	 * @param startrow The first row to return.
	 * @param numRows The maximum number of rows to return.
	 * @param qwhere The dynamic where clause for this data-get.
	 * @throws IOException Will be a subclass of IOException.
	 * @return The XML {@link com.zaldetra.mainview.nvbapi.XML XML} response
	 * 		document with the data-get-resp tag.
	 */
	public XML dataGet(int type, String startrow, String numRows, String qwhere)
	throws IOException
	{
		// The given qwhere replaces the view's; where still comes from currentView.
		return dataGet(type, startrow, numRows, qwhere, (currentView == null) ? null : currentView.where);
	}

	/**
	 * Gets a rowset.  Retrieves a subset of the view on the host and returns
	 * a subset based on the dynamic where clause.
	 *
	 * @param type Defined above.
	 * @param startrow The first row to return.
	 * @param numRows The maximum number of rows to return.
	 * @param qwhere The dynamic where clause for this data-get.
	 * @param where The where clause for this data-get.
	 * @throws IOException Will be a subclass of IOException.
	 * @return The XML {@link com.zaldetra.mainview.nvbapi.XML XML} response
	 * 		document with the data-get-resp tag.
	 */
	public abstract XML dataGet(int type, String startrow, String numRows, String qwhere, String where)
	throws IOException;

	/**
	 * Retrieves a reference to a symbol used on a VIEW, FORM, or SYSTEM.
	 *
	 * @param symbol The symbol to retrieve.
	 * @throws IOException Will be a subclass of IOException.
	 * @return The VIEW, FORM or SYSTEM definition.
	 */
	public abstract String extractSymbol(String symbol)
	throws IOException;

	/**
	 * Sends a dictionary request to the host.
	 *
	 * @param name The dictionary name
	 * @param value The dictionary value.
	 * @throws IOException Will be a subclass of IOException.
	 */
	public abstract void dictionarySet(String name, String value)
	throws IOException;

	/**
	 * Send streams to the server.
	 *
	 * @param refs The cross reference name/value pairs.
	 * @param data The data to send.
	 * @throws IOException Will be a subclass of IOException.
	 * @throws IllegalArgumentException If refs is not valid.
	 */
	public abstract void streamSend(String refs, String data)
	throws IOException, IllegalArgumentException;

	/**
	 * Extracts the response messages from the last response.
	 *
	 * @throws IOException Will be a subclass of IOException.
	 * @return The messages, one per element of the array.  If none, return null.
	 */
	public abstract String[] extractMessages()
	throws IOException;

	/**
	 * Turn refresh flag on.
	 */
	public void setRefreshOn()
	{
		// Read by subclasses when the current view changes.
		this.refresh = true;
	}

	/**
	 * Turn refresh off.
	 */
	public void setRefreshOff()
	{
		this.refresh = false;
	}

	/**
	 * Gets the socket timeout in milliseconds (zero is unlimited).
	 *
	 * @return The socket timeout.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Sets the socket timeout.
	 *
	 * @param timeout The socket timeout in milliseconds (zero is unlimited).
	 */
	public void setTimeout(int timeout)
	throws SocketException
	{
		// Only stored here; the declared SocketException lets an override apply the value to an
		// open socket.
		this.timeout = timeout;
	}

	/**
	 * Gets the current view.
	 * 
	 * @return The view definition of the view set from using the viewSet command in this Conversation.
	 */
	public ViewDefinition getCurrentView()
	{
		// Null until a viewSet or setCurrentView call.
		return currentView;
	}

	/**
	 * Sets the current view.
	 * 
	 * @param view The new current view.
	 */
	public void setCurrentView(ViewDefinition view)
	{
		// Changes the default where clauses of later dataGet calls without contacting the host.
		this.currentView = view;
	}

	/**
	 * Gets the map for the current view.
	 * 
	 * @return The map from the current view if currently on a view, otherwise null.
	 */
	public XML mapGet()
	throws IOException
	{
		// Same as mapGet(false).
		return mapGet(false);
	}

	/**
	 * Gets the full extended map for the current view and returns in XML document.
	 * 
	 * @param raw If true, will return raw file.
	 * @return The extended map from the current view if currently on a view, otherwise null.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public abstract XML mapGet(boolean raw)
	throws IOException, IllegalArgumentException;

	/**
	 * Closes the conversation.  Does nothing here; subclasses release their
	 * host resources.
	 */
	public void close()
	{
	}

	/**
	 * Returns the host system for the connection.
	 *
	 * @return The HostServer object.
	 */
	public abstract HostServer getHost();

}
