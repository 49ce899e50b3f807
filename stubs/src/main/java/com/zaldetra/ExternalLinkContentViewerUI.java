/*
 * Stand-in for the maker's com.zaldetra.ExternalLinkContentViewerUI, which no registry serves.
 * Written from its caller: the JavaHelp content viewer UI that opens links leaving the help set
 * in the desktop browser.
 */
package com.zaldetra;

import java.awt.Desktop;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;

/**
 * Shows help pages; a link to a web or mail address opens in the desktop browser.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

    public ExternalLinkContentViewerUI(JHelpContentViewer viewer) {
        super(viewer);
    }

    public static ComponentUI createUI(JComponent c) {
        return new ExternalLinkContentViewerUI((JHelpContentViewer) c);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        URL url = e.getURL();
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && url != null
                && url.getProtocol().matches("https?|mailto")) {
            try {
                Desktop.getDesktop().browse(url.toURI());
            } catch (Exception ex) {
                System.err.println("Unable to open " + url + ": " + ex);
            }
            return;
        }
        super.hyperlinkUpdate(e);
    }
}
