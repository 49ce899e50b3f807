package com.zaldetra.mainview.dataserver;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Base page that lays out rows in a GridBagLayout. A row is an optional caption label followed by
 * a component, which always ends the row.
 */
public class DialogPage extends JPanel {

    /** Shared data server */
    protected DataServer ds;

    /** Quick trick to place label along side components */
    class LabeledPanel extends JPanel {
        public LabeledPanel() {
            super();
            setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        }
    }

    public DialogPage(DataServer us) {
        super(new GridBagLayout());
        ds = us;
    }
    
    /**
     * Used by panelBuilder for each row. By default a right-aligned label sits beside a
     * left-aligned input on the same row.
     */
    int labelAnchor = GridBagConstraints.EAST;
    int boxAnchor = GridBagConstraints.WEST;
    
    /** Swap inputs below their labels */
    protected void setLayoutVertical() {
        // Affects only components added after the call, so call it before any panelBuilder.
        boxAnchor = GridBagConstraints.SOUTH;
        labelAnchor = GridBagConstraints.NORTH;
    }

    /**
     * The label's text is looked up with the key text, and s becomes its component name. A JLabel
     * gets no caption label of its own.
     */
    protected JLabel panelBuilder(final String s, final String text) {
        JLabel box = new JLabel(ds.getString(text));
        panelBuilder(s, box);
        return box;
    }

    protected JTextField textFactory(final String s, final int size) {
        final JTextField box = new JTextField(size);
        panelBuilder(s, box);
        return box;
    }

    /**
     * Only combo boxes, LabeledPanels, lists and text fields get a caption label, and for those s
     * must be non-empty. Other components keep s as their name unchanged, including any leading
     * '='.
     */
    protected void panelBuilder(final String s, final Component box) {
        final GridBagConstraints constraints = new GridBagConstraints();
        String lbl, name = s;

        /* Add lable for some components */
        if (box instanceof JComboBox ||
            box instanceof DialogPage.LabeledPanel ||
            box instanceof JList ||
            box instanceof JTextField) {
            /* - don't use internationalization if name starts with = */
            if (s.charAt(0) == '=') {
                // The '=' is also stripped from the component name, so getComponent must be called
                // with the name without it.
                name = s.substring(1);
                lbl = name;
            }
            else
                lbl = ds.getString(s);
            final JLabel label = new JLabel(lbl);
            label.setHorizontalTextPosition(SwingConstants.LEFT);

            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.ipadx = 3;
            constraints.ipady = 2;
            constraints.anchor = labelAnchor;
            add(label, constraints);
        }

        /* Generally all components are terminated by a line feed */
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        box.setName(name);
        constraints.anchor = boxAnchor;
        add(box, constraints);
    }

    /**
     * Hook called when the page is closing; does nothing by default
     */
    protected void closing() {
    }

    /**
     * Finds a component by the name panelBuilder gave it.
     */
    protected JComponent getComponent(final String name) {
        return getComponent(name, this);
    }

    /**
     * Searches for a named component among the descendants, if none matches null is returned
     * 
     * @param name
     *            to match
     * @param page
     *            to search
     * @return component or null
     */
    private JComponent getComponent(final String name, final JComponent page) {
        // Depth-first in add order, so with duplicate names the first one added wins. Children
        // that are not JComponents are skipped along with their descendants.
        final Component[] children = page.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JComponent) {
                final JComponent child = (JComponent) children[i];
                if (child.getName() != null && child.getName().equals(name)) {
                    return child;
                }
                if (child.getComponentCount() > 0) {
                    final JComponent maybe = getComponent(name, child);
                    if (maybe != null)
                        return maybe;
                } 
                } 
                } 
        return null;
    }

    public Icon makeIcon(String name) {
           // A relative name resolves against the package of the runtime subclass, not DialogPage.
           // Returns null when the resource is missing.
           URL imageURL = getClass().getResource(name);
           if (imageURL != null)                      //image found
               return new ImageIcon(imageURL);
           else {                                     //no image found
               return null;
           }
       }
}
