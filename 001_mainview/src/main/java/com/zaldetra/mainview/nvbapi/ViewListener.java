package com.zaldetra.mainview.nvbapi;

import java.io.IOException;
import java.util.EventListener;

/**

 * An application program can be notified of changes to a view through

 * interfaces implementing this listener.

 */

public interface ViewListener extends EventListener

{

    /**

     * Event code: the view was set.

     */

    public static final int VIEWSET = 1;



    /**

     * Event code: fields were retrieved.

     */

    public static final int GOTFIELDS = 2;



    /**

     * Event code: the view is refreshing.

     */

    public static final int REFRESHING = 3;





    /**

     * Called when an event occurs on a view.

     *

     * @param ev   the event code

     * @param view the view the event occurred on

     */

   public void eventPerformed(int ev, View view) throws IOException;



}
