package com.zaldetra.mainview.nvbapi;

import java.io.IOException;

/**

 * Specifies that a view does not exist on the target system.

 */



public class ViewNotFoundException extends IOException

{

    private static final long serialVersionUID = 1L;



    /**

     * Constructs a new view not found exception with a message naming the

     * target and view not found.

     * @param server name of the target.

     * @param view   name of the view not found.

     */

    public ViewNotFoundException(String server, String view)

    {

        // For view X on server S, the message reads "View X not found on S".
        super("View " +view +" not found on " +server);

    }

}
