/*
 * Stand-in for com.nexes.wizard.Wizard (the Java wizard helper), which no registry serves.
 * Written from its callers, the Data Server's import and export wizards: a modal dialog that
 * shows registered pages with Back, Next (Finish on the last page registered) and Cancel.
 */
package com.nexes.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class Wizard {
    public static final int FINISH_RETURN_CODE = 0;
    public static final int CANCEL_RETURN_CODE = 1;
    public static final int ERROR_RETURN_CODE = 2;

    private final Logger log;
    private final JDialog dialog = new JDialog();
    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);
    private final Map<Object, WizardPanelDescriptor> panels = new HashMap<Object, WizardPanelDescriptor>();
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton cancel = new JButton("Cancel");
    private Object lastRegistered;
    private WizardPanelDescriptor current;
    private int returnCode = CANCEL_RETURN_CODE;

    public Wizard(Logger log) {
        this.log = log;
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(CANCEL_RETURN_CODE);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(cancel);
        back.addActionListener(e -> setCurrentPanel(current.getBackPanelDescriptor()));
        next.addActionListener(e -> nextPressed());
        cancel.addActionListener(e -> close(CANCEL_RETURN_CODE));
        dialog.getContentPane().add(pages, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public JDialog getDialog() {
        return dialog;
    }

    public void registerWizardPanel(Object id, WizardPanelDescriptor descriptor) {
        panels.put(id, descriptor);
        pages.add(descriptor.getPanelComponent(), id.toString());
        lastRegistered = id;
    }

    /**
     * Show a page: the current page is told it is hidden, the new one that it is displayed
     */
    public void setCurrentPanel(Object id) {
        WizardPanelDescriptor page = panels.get(id);
        if (page == null) {
            log.severe("Wizard page " + id + " is not registered");
            close(ERROR_RETURN_CODE);
            return;
        }
        if (current != null) {
            current.aboutToHidePanel();
        }
        current = page;
        back.setEnabled(page.getBackPanelDescriptor() != null);
        // Next is always enabled here and labelled Finish only on the last page registered. The
        // library's Wizard enables it when the page names a next page, and labels it Finish when
        // that next identifier is FINISH.
        next.setEnabled(true);
        next.setText(id.equals(lastRegistered) ? "Finish" : "Next >");
        page.aboutToDisplayPanel();
        cards.show(pages, id.toString());
        page.displayingPanel();
    }

    private void nextPressed() {
        Object id = current.getNextPanelDescriptor();
        if (id == WizardPanelDescriptor.FINISH) {
            close(FINISH_RETURN_CODE);
        } else {
            setCurrentPanel(id);
        }
    }

    private void close(int code) {
        returnCode = code;
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Show the wizard and wait until it is finished or cancelled
     *
     * @return FINISH_RETURN_CODE, CANCEL_RETURN_CODE or ERROR_RETURN_CODE
     */
    public int showModalDialog() {
        dialog.pack();
        dialog.setVisible(true);
        return returnCode;
    }

    public void setNextFinishButtonEnabled(boolean b) {
        next.setEnabled(b);
    }

    public void setBackButtonEnabled(boolean b) {
        back.setEnabled(b);
    }

    public void setCancelButtonEnabled(boolean b) {
        cancel.setEnabled(b);
    }
}
