/*
 * Runs a three-step modal wizard that exports configured data requests to an XML file. The first
 * panel picks a schedule name or the all or unlabeled entry, the second picks the output file, and
 * displaying the third runs exportRequests and shows either the count or an error. The panels
 * share the enclosing wizard's group combo box, file chooser, inst3 label and message field, and
 * GroupPanel reads all and unlabeled while it is built. exportRequests copies the matching
 * schedules and requests into a new export document, and saveReq merges each request under
 * product, view and field nodes that it finds or creates by name.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.XML;
import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class ExportWizard extends Wizard {

    DataServer ds;
    Wizard wiz;
    protected JComboBox group;
    protected JFileChooser file;
    /**
     * Set by exportRequests to a user-facing error, or left null on success; ResultsPanel reads it
     * right after the call.
     */
    private String message = null;
    /**
     * Localized labels of the two special combo entries. The code compares the selected item
     * against them to mean either every request or the requests with no schedule attribute.
     */
    private final String all;
    private final String unlabeled;
    public JLabel inst3;

    private static final String IDGROUP = "SelectGroup";
    private static final String IDFILE = "OutputFile";
    private static final String IDRESULTS = "Results";

    public ExportWizard(final DataServer ds) {
        super(ds.log);

        //create a wizard
        this.ds = ds;
        // Panels and descriptors are registered through wiz, so it must be set before they are
        // created.
        wiz = this;
        all = ds.getString("ExportAll");
        unlabeled = ds.getString("ExportUnlabeled");

        wiz.setTitle(ds.getString("ExportTitle"));

        // create and register the panels
        new GroupPanel(ds);
        new FilePanel(ds);
        new ResultsPanel(ds);

        // show the wizard
        wiz.setCurrentPanel(IDGROUP);
        wiz.getDialog().setLocation(100, 100);
        JHelpAction.enableHelpKey( wiz.getDialog().getRootPane(), "export" );
        // Blocks until the wizard closes; the returned code is only logged.
        final int ans = wiz.showModalDialog();

        ds.log.fine("Export wizard completed  result=" + ans);
    }


    /**
     * Suck in the group list for the first panel
     */
    private class GroupPanel extends DialogPage {

        public GroupPanel(final DataServer us) {
            super(us);

            setLayoutVertical();

            final JLabel l2 = panelBuilder("inst1", "ExportInst1");
            l2.setHorizontalTextPosition(SwingConstants.CENTER);

            // Combo entries are all, then unlabeled, then each configured schedule's value in
            // config order.
            final List<XML> schedules = ds.config.findElement("schedules");
            final Vector<String> scheduleList = new Vector<String>(1 + schedules.size());
            scheduleList.add(all);
            scheduleList.add(unlabeled);
            for (XML schedule : schedules) {
                scheduleList.add(schedule.getValue());
            }

            group = new JComboBox<String>( scheduleList );
            panelBuilder( "ExportSched", group );

            // First step: it has no Back, and Next goes to the file panel.
            final WizardPanelDescriptor desc = new WizardPanelDescriptor(IDGROUP, this) {

                @Override
                public Object getBackPanelDescriptor() {
                    return null;
                }

                @Override
                public Object getNextPanelDescriptor() {
                    return IDFILE;
                }
            };

            wiz.registerWizardPanel(IDGROUP, desc);
        }

    }



    /**
     * Input of the file name panel
     */
    private class FilePanel extends DialogPage {

        public FilePanel(final DataServer us) {
            super(us);

            setLayoutVertical();

            JLabel l2 = new JLabel(ds.getString("ExportInst2"));
            l2.setHorizontalTextPosition(SwingConstants.CENTER);
            panelBuilder("inst2", l2);

            file = new JFileChooser();
            panelBuilder("file", file);
            // Offers an XML filter, and the chooser reopens the directory last used for export,
            // which is read from user preferences.
            final FileNameExtensionFilter filter = new FileNameExtensionFilter(DataServer.ds.getString("ExportFileType"), "xml");
            file.setFileFilter(filter);
            file.setDialogType(JFileChooser.SAVE_DIALOG);
            // The chooser's own buttons are hidden because the wizard's Next drives it;
            // ResultsPanel approves the selection itself.
            file.setControlButtonsAreShown( false );
            final String dir = ds.userPreferences.get("ExportDir");
            if (dir != null)
                file.setCurrentDirectory(new File(dir));

            // Declaring the output file wizard panel
            final WizardPanelDescriptor desc = new WizardPanelDescriptor(IDFILE, this) {

                @Override
                public Object getBackPanelDescriptor() {
                    return IDGROUP;
                }

                @Override
                public Object getNextPanelDescriptor() {
                    return IDRESULTS;
                }


                @Override
                public void aboutToDisplayPanel() {
                    /* Assume that if a file is selected the user has prepared input */
                    if (file.getSelectedFile() != null)
                        return;

                    // Runs only when nothing is selected yet, and proposes a name from the group:
                    // schedule "Nightly" gives Nightly.xml in the current directory, while all or
                    // unlabeled give requests.xml.
                    String g = (String) group.getSelectedItem();
                    if (g.equals(all) || g.equals(unlabeled))
                        g = "requests";
                    g += ".xml";
                    File parent = file.getCurrentDirectory();
                    file.setSelectedFile(new File(parent, g));
                }
            };

            wiz.registerWizardPanel(IDFILE, desc);
        }
    }


    /**
     * Runs the export and shows its results
     */
    private class ResultsPanel extends DialogPage {

        public ResultsPanel(final DataServer us) {
            super(us);

            inst3 = new JLabel("Panel 3");
            inst3.setHorizontalTextPosition(SwingConstants.CENTER);
            panelBuilder("inst3", inst3);

            // Declaring the results wizard panel
            final WizardPanelDescriptor desc = new WizardPanelDescriptor(IDRESULTS, this) {

                @Override
                public Object getBackPanelDescriptor() {
                    // Back skips the file panel and returns to group selection.
                    return IDGROUP;
                }

                @Override
                public Object getNextPanelDescriptor() {
                    return FINISH;
                }


                @Override
                public void aboutToDisplayPanel() {
                    /* the chooser's buttons are hidden: approve as its Save button does, so a typed name is selected */
                    ((BasicFileChooserUI) file.getUI()).getApproveSelectionAction().actionPerformed(new ActionEvent(file, ActionEvent.ACTION_PERFORMED, null));
                    final File out = file.getSelectedFile();
                    // Remembers the chooser's directory for the next export before writing.
                    ds.userPreferences.put("ExportDir", file.getCurrentDirectory().getAbsolutePath());

                    final int count = exportRequests( (String) group.getSelectedItem(), out );
                    /* -- on failure show the message and disable finishing */
                    if (message != null) {
                        // On failure the message replaces the label text and Finish is disabled,
                        // leaving Back and Cancel to recover.
                        inst3.setText(message);
                        wiz.setNextFinishButtonEnabled( false );
                        return;
                    }

                    // ExportResults receives the request count and the file's name, for example 12
                    // and Nightly.xml.
                    final String[] insertions = new String[2];
                    insertions[0] = Integer.toString(count);
                    insertions[1] = out.getName();
                    inst3.setText(DataServer.ds.getString("ExportResults", insertions));
                    // After a successful write Cancel and Back are disabled, since the file is
                    // already on disk.
                    wiz.setCancelButtonEnabled( false );
                    wiz.setBackButtonEnabled( false );
                }
            };

            wiz.registerWizardPanel(IDRESULTS, desc);
        }
    }



    /**
     * Builds the export document for selectedItem and writes it to out. It returns the number of
     * requests exported, or 0 when nothing matched or the write failed. message is reset first and
     * set in both failure cases.
     */
    private int exportRequests(final String selectedItem, final File out) {

        List<XML> cfg = ds.config.findElement("schedules");
        int count = 0;
        message = null;

        /* Build the export DOM */
        final XML exp = new XML("export");

        // A schedules element is added only when schedules are configured. With all selected every
        // schedule is copied; otherwise only the one whose value equals the selection is copied.
        if (cfg.size() > 0) {
            final XML schl = new XML("schedules");
            exp.add(schl);
            for (XML sch : cfg) {
                if (sch.getValue().equals(selectedItem) || selectedItem.equals(all))
                    schl.addElement( sch.clone() );
            }
        }

        cfg = ds.config.findElement("targets");
        // Walks targets, products, views, fields and requests; the target level itself is not
        // copied into the export.
        for (XML target : cfg) for (XML product : target) {
            for (XML view : product) for (XML field : view) {
                for (XML request : field) {
                    // A request without a schedule attribute counts as unlabeled, so selecting the
                    // unlabeled entry matches it.
                    String sch = request.getAttribute("schedule");
                    if (sch == null)
                        sch = unlabeled;
                    // With all selected every request passes; otherwise the request's schedule
                    // must equal the selection exactly.
                    if ( (!selectedItem.equals(all)) &&
                            !sch.equals(selectedItem) ) continue;

                    /* Place each request under its matching product/view/field node */
                    saveReq(request.clone(), product, view, field, exp);
                    count++;
                }

            }

        }

        /* Write the export document to the chosen file */
        exp.setDocType(ds.buildFileHeader());
        // When nothing matched, no file is created or written and the ExportNothing message is
        // reported.
        if (count == 0) {
            message = ds.getString("ExportNothing");

        } else try {

            if (!out.exists()) out.createNewFile();
            // FileWriter replaces any existing contents, and try-with-resources closes the writer
            // even when write throws.
            try (Writer write = new BufferedWriter(new FileWriter(out))) {
                write.write(exp.toString());
            }

        } catch (IOException e) {
            // Any I/O failure is logged and reported through message, and count is reset so the
            // caller does not show a success count.
            ds.log.log(Level.SEVERE, "Error during export: " + e.getMessage(), e);
            message = ds.getString("ExportError", e.getMessage());
            count = 0;
        }

        return count;
    }

    /**
     * Merges one cloned request into exp under product, view and field nodes matched by their name
     * attributes, creating each missing level. Two requests on the same product, view and field
     * therefore share one field node.
     */
    private void saveReq(final XML clone, final XML product, final XML view, final XML field, final XML exp) {
        String name;
        XML prod = null;

        /* Product for matching field */
        name = product.getAttribute("name");
        for (XML p : exp) {
            // The tag check skips the schedules element, which also sits directly under exp.
            if (p.getTag().equals("product") && p.getAttribute("name").equals(name)) {
                prod = p;
                break;
            }
        }
        if (prod == null) {
            prod = new XML("product");
            prod.setAttribute("name", name);
            exp.addElement(prod);
        }


        /* View for matching field */
        XML vw = null;
        name = view.getAttribute("name");
        for (XML v : prod) {
            if (v.getAttribute("name").equals(name)) {
                vw = v;
                break;
            }
        }
        if (vw == null) {
            vw = new XML("view");
            vw.setAttribute("name", name);
            // A new view copies description, realTimeView, interval and QWHERE from the source
            // view, while a new field below copies only description.
            vw.setAttribute("description", view.getAttribute("description"));
            vw.setAttribute("realTimeView", view.getAttribute("realTimeView"));
            vw.setAttribute("interval", view.getAttribute("interval"));
            vw.setAttribute("QWHERE", view.getAttribute("QWHERE"));
            prod.addElement(vw);
        }


        /* Field for matching field */
        XML fld = null;
        name = field.getAttribute("name");
        for (XML f : vw) {
            if (f.getAttribute("name").equals(name)) {
                fld = f;
                break;
            }
        }
        if (fld == null) {
            fld = new XML("field");
            fld.setAttribute("name", name);
            fld.setAttribute("description", field.getAttribute("description"));
            vw.addElement(fld);
        }

        /* Strip internal values */
        clone.setAttribute("last-recorded", null);

        /* Add request */
        fld.addElement(clone);
    }

}
