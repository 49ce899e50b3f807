/*
 * Stand-in for com.nexes.wizard.WizardPanelDescriptor (the Java wizard helper), which no registry
 * serves. Written from its callers, the Data Server's import and export wizards.
 */
package com.nexes.wizard;

import java.awt.Component;

/**
 * One page of a Wizard: its identifier, its component and the pages before and after it.
 */
public class WizardPanelDescriptor {
    /** Identifier returned as the next page to end the wizard */
    public static final Object FINISH = "FINISH";

    private final Object id;
    private final Component panel;

    public WizardPanelDescriptor(Object id, Component panel) {
        this.id = id;
        this.panel = panel;
    }

    public Object getPanelDescriptorIdentifier() {
        return id;
    }

    public Component getPanelComponent() {
        return panel;
    }

    /** @return identifier of the page Back shows, or null when there is none */
    public Object getBackPanelDescriptor() {
        return null;
    }

    /** @return identifier of the page Next shows, or FINISH; asked once, when Next is pressed */
    public Object getNextPanelDescriptor() {
        return FINISH;
    }

    public void aboutToDisplayPanel() {
    }

    public void displayingPanel() {
    }

    public void aboutToHidePanel() {
    }
}
