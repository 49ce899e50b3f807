/*
 * Builds a dialog that starts from an existing view definition, lets the user edit its name,
 * description, sort, parameters, qwhere and where clauses and target directory, and saves the
 * result as a .vdf file. The constructor copies the pattern into a new ViewDefinition, fills the
 * input fields from the pattern and creates the dialog. ask() then shows the dialog repeatedly,
 * checks the input, copies the field values back into that same object and writes it to disk. The
 * directory choices are the DataServer's own Views folder plus each "addons" entry in the
 * configuration.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * The "customize view" dialog box.
 */
public class ViewCustomizer extends DialogPage
{
    /**
     * The copy being edited; ask() returns this object, and each pass of its loop overwrites
     * fields that earlier passes set.
     */
    private ViewDefinition result;
    private JTextField     name;
    private JTextField     desc;
    private JOptionPane    optionPane;
    private JDialog        dialog;
    private JTextField     parms;
	private JComboBox      directory;
    private JTextField     qwhere;
    private JTextField     where;
    /**
     * Instruction label that ask() reuses to show validation and file-error messages.
     */
    private JLabel         inst;
    private JTextField     sort;
    private JToggleButton  sortDirection;

    /**
     * Construct a dialog box for creating a customized view.
     * @param us     backpointer to our DataServer parent
     * @param pattern the ViewDefinition to be customized
     * @param parent User interface component responsible for showing us.
     */
    public ViewCustomizer(DataServer us, ViewDefinition pattern, Component parent)
    {
        super(us);

        // Only the name, product, description and definition are copied here; sort, parameters,
        // qwhere and where reach the result only when ask() reads them back from the fields.
        result = new ViewDefinition(pattern.nameData);
        result.setName(pattern.getName());

        result.setProduct(pattern.getProduct());
        result.descData = pattern.descData;
        result.setDefinition(pattern.getDefinition());

        inst = panelBuilder("inst", "custInst");

		Vector<String> addOns = new Vector<String>();
		// Added first, so the combo box preselects this default directory.
		addOns.add(ds.ourPath + "Views");

		XML list = ds.config.findElement("addons");

		// With no "addons" element, the default directory is the only choice.
		if (list != null)
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				XML item = (XML) iter.next();

				addOns.add(item.getValue());
			}

        directory = new JComboBox(addOns);
        panelBuilder("custDir", directory);

        name = textFactory("custname", 40);
        name.setText(result.getName());
        desc = textFactory("custdesc", 40);
        desc.setText(result.descData);

        //  Sort field and direction (2 = descending)
        sort = new JTextField(20);
        if (pattern.getSortField() != null)
            sort.setText(pattern.getSortField());
        JPanel sorting = new LabeledPanel();
        sorting.add(sort);
        sortDirection = new JToggleButton(makeIcon("sort_ascending.gif"));
        sortDirection.setSelectedIcon(makeIcon("sort_descending.gif"));
        sortDirection.setMargin(new Insets(0, 0, 0, 0));
        // The toggle's selected state means descending and unselected means ascending, matching
        // how ask() reads it back.
        if (pattern.getSortType() == ViewDefinition.SORTDESCENDING)
            sortDirection.setSelected(true);
        sorting.add(sortDirection);
        panelBuilder("custSort", sorting);

        parms = textFactory("custParms", 40);
        if (pattern.getParameters() != null)
        {
            // Parameters are joined with a space after each, so ["a","b"] becomes "a b "; split("
            // ") in ask() drops the trailing empty string and gives ["a","b"] again.
            StringBuffer buf = new StringBuffer();

            for (String prm : pattern.getParameters())
            {
                buf.append(prm);
                buf.append(' ');
            }

            parms.setText(buf.toString());
        }

        //  The qwhere and where fields.
        qwhere = textFactory("custQwhere", 40);
        if (pattern.getQwhere() != null)
            qwhere.setText(pattern.getQwhere());
        where = textFactory("custWhere", 40);
        if (pattern.getWhere() != null)
            where.setText(pattern.getWhere());

        //  Create the dialog box
        optionPane = new JOptionPane(this, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        dialog = optionPane.createDialog(parent, DataServer.ds.getString("custTitle"));

        JHelpAction.enableHelpKey(dialog.getRootPane(), "customize");

        name.requestFocus();
    }

    /**
     * Ask the user for the definition of a new view.
     * @return  either a completed view
     *          or null if the user cancels
     */
    public ViewDefinition ask()
    {
        boolean asking = true;
        // Non-null only after a pass has run, so every redisplay after a failed check beeps.
        String text = null;

        while (asking)
        {
            if (text != null)
                Toolkit.getDefaultToolkit().beep();
            dialog.setVisible(true);

            //  Check whether the user cancelled or closed the dialog
            Integer reply = (Integer) optionPane.getValue();
            // The null test comes first because comparing a null Integer with an int constant
            // would throw when unboxed.
            if (reply == null || reply == JOptionPane.CANCEL_OPTION)
                return null;
            else if (reply == JOptionPane.CLOSED_OPTION)
                return null;
            // Each failed check below sets this back to true, so the loop ends only after a
            // successful write.
            asking = false;

            //  Make sure the user put something in the description
            text = desc.getText();
            if (text.length() == 0)
            {
                inst.setText(ds.getString("custNoDesc"));
                asking = true;
                continue;
            }
            result.descData = text;

            //  Get the sort field and direction (0 = none, 1 = ascending, 2 = descending)
            text = sort.getText();
            if (text.length() == 0)
                result.setSort(null, ViewDefinition.SORTNONE);
            else
                result.setSort(text, sortDirection.isSelected() ? ViewDefinition.SORTDESCENDING : ViewDefinition.SORTASCENDING);

            // Splits on single spaces, so "x y" gives ["x","y"].
            text = parms.getText();
            if (text.length() == 0)
                result.parameters = null;
            else
                result.parameters = text.split(" ");

            // qwhere and where
            text = qwhere.getText();
            if (text.length() == 0)
                result.qwhere = null;
            else
                result.qwhere = text;
            text = where.getText();
            if (text.length() == 0)
                result.where = null;
            else
                result.where = text;

            //  Make sure the user entered a name
            text = name.getText();
            if (text.length() == 0)
            {
                inst.setText(ds.getString("custNoName"));
                asking = true;
                continue;
            }
            // "myview" becomes "myview.vdf"; "myview.vdf" stays unchanged.
            if (! text.endsWith(".vdf"))
                text += ".vdf";

            //  Create the new file
            File dir = new File((String) directory.getSelectedItem());
            try
            {
                // mkdir creates only the last directory level; if it fails, the write below throws
                // IOException and the catch handles it.
                if (! dir.exists())
                    dir.mkdir();
                File out = new File(dir, text);
                // Holds the canonical path so that the replace prompt and the error messages show
                // the full file name.
                text = out.getCanonicalPath();
                if (out.exists())
                {
                    int choice = JOptionPane.showConfirmDialog(this, ds.getString("custReplaceQ", text),
                                                               ds.getString("custReplaceT"),
                                                               JOptionPane.OK_CANCEL_OPTION,
                                                               JOptionPane.INFORMATION_MESSAGE);
                    // Cancel ends ask() with null; closing the confirm box any other way shows the
                    // main dialog again.
                    if (choice != JOptionPane.OK_OPTION)
                    {
                        if (choice == JOptionPane.CANCEL_OPTION)
                            return null;
                        asking = true;
                        continue;
                    }
                }
                else
                    out.createNewFile();

                // FileWriter truncates an existing file, so a confirmed replace overwrites its
                // contents completely.
                BufferedWriter wtr = new BufferedWriter(new FileWriter(out));
                try {
                    result.write(wtr);
                } finally {
                    // Closed in finally so the file handle is released even when write fails.
                    wtr.close();
                }
                ds.log.info("Created " + out.getAbsolutePath());
            }
            catch (IOException e)
            {
                // The failure is logged and shown in the instruction label, and the loop shows the
                // dialog again so the user can choose another name or directory.
                ds.log.log(Level.SEVERE, "Error writing customized view " + text, e);
                inst.setText(ds.getString("custIOErr", text));
                asking = true;
            }
        }

        // Phew, got one
        return result;
    }
}
