/*
 * A settings page that lets the user pick a logging level from five fixed levels and edit a list
 * of add-on directories, saving both only when apply is called. The constructor lays out the level
 * combo box, a spacer, and the add-on list with Add and Remove buttons through panelBuilder. Edits
 * to either control enable the setup dialog's Apply button. The addOns vector is the working copy
 * that the buttons edit and that applyAddOns writes into the configuration's addons element before
 * the data server refreshes its add-ons.
 */
package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * GeneralSetup - the Logging Level and AddOns panel.
 *
 */

@SuppressWarnings("serial")
public class GeneralSetup extends SetupPage implements ActionListener {
// Static data
    private static final Level[] levels = {
          Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG
    };
// Local data
    private JComboBox cbLogLevel;
    private JList lAddOns;
    /**
     * The level last loaded or applied; it stays null when the stored preference matches none of
     * the five names.
     */
    private Level currentLevel;
    private JButton bAdd, bDelete;
    /**
     * Working copy of the add-on paths; the configuration is not touched until applyAddOns runs.
     */
    private Vector<String> addOns;
// Methods
/**
 * Constructor - Build the general setup panel.
 * @param us - the Data Server.
 * @param su - the Setup Dialog.
 */
    public GeneralSetup (DataServer us, Setup su) {
        super(us, su);
        setLayout(new GridBagLayout());
        buildLogLevel();
        panelBuilder("spacer", new JLabel(" "));
        buildAddOnList();
    }
/* (non-Javadoc)
 * @see com.zaldetra.mainview.dataserver.SetupPage#apply()
 */
    @Override
    public void apply() {
        applyLogLevel();
        applyAddOns();
    }
/**
 * buildLogLevel - build the log level list (combo).
 */
    private void buildLogLevel() {
        cbLogLevel = new JComboBox<Level>(levels);
        cbLogLevel.setRenderer(new LevelRenderer());
        cbLogLevel.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int type = e.getStateChange();
                Level which = (Level) e.getItem();
                // A selection change fires a DESELECTED event for the old item and a SELECTED
                // event for the new one, so only the new item is checked, and picking the level
                // already in effect leaves Apply disabled.
                if (type != ItemEvent.DESELECTED) {
                    if (!which.equals(currentLevel)) {
                        setup.enableApply();
                    }
                }
            }
        });
        panelBuilder("LogLevel", cbLogLevel);
// Set it to the existing value.
        String cl = ds.userPreferences.get("LoggingLevel");
        // With no stored preference WARNING is used; an unknown name leaves the combo on its first
        // entry, OFF, with currentLevel null.
        if (cl == null) cl = "WARNING";
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getName().equals(cl)) {
                // currentLevel is set before setSelectedIndex, so the listener sees the matching
                // level and does not enable Apply during setup.
                currentLevel = levels[i];
                cbLogLevel.setSelectedIndex(i);
                break;
            }
        }
    }
/**
 * applyLogLevel - apply the Log Level change
 */
    private void applyLogLevel() {
        Level lNew = (Level) cbLogLevel.getSelectedItem();
        if (lNew.equals(currentLevel)) return;
        ds.userPreferences.put("LoggingLevel", lNew.getName());
        currentLevel = lNew;
        // When the logger's current level name begins with F, such as FINE, the preference is
        // saved but the logger keeps its level.
        if (ds.log.getLevel().getName().charAt(0) != 'F') {
            ds.log.setLevel(lNew);
        }
    }
/**
 * buildAddOnList - build the AddOn list and buttons.
 */
    private void buildAddOnList() {
        panelBuilder("label", new JLabel(ds.getString("AddOns",
              fixupPath(ds.exitpath))));
// Get the addons from the configuration
        addOns = new Vector<String>(5);
        XML list = ds.config.findElement("addons");
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                XML xml = (XML) it.next();
                addOns.add(xml.getValue());
            }
        }
// Build a list of the add-ons.
        lAddOns = new JList<String>(addOns);
        lAddOns.setVisibleRowCount(5);
        lAddOns.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The prototype value sets the list's cell width from the chooser title text instead of
        // measuring every entry.
        lAddOns.setPrototypeCellValue(ds.getString("AddOnChooser"));
        JScrollPane scrollPane = new JScrollPane(lAddOns);
        panelBuilder("AddOns", scrollPane);
        panelBuilder("label2", "AddOns2");
        JPanel pButtons = new JPanel();
        bAdd = new JButton(ds.getString("buttonAdd"));
        bAdd.addActionListener(this);
        pButtons.add(bAdd);
        bDelete = new JButton(ds.getString("buttonRemove"));
        bDelete.addActionListener(this);
        pButtons.add(bDelete);
        panelBuilder("buttons", pButtons);
    }
/* 
 * Fix up the names to look nice in the panel
 */
    private String fixupPath(String path) {
        // The regex matches one backslash, and two are written back per separator; for example
        // C:\exits\bin becomes C:\\exits\\bin, and a path without backslashes is returned
        // unchanged.
        String[] parsed = path.split("\\\\");
        StringBuffer fixed = new StringBuffer(parsed[0]);
        for (int i=1; i<parsed.length; i++) {
            fixed.append("\\\\");
            fixed.append(parsed[i]);
        }
        return fixed.toString();
    }
/**
 * applyAddOns - replace the addons element in the configuration.
 */
    private void applyAddOns() {
        // The old element is dropped and rebuilt, so the saved order follows the vector and
        // deleted entries disappear; an empty vector yields an empty addons element.
        XML realAddOns = ds.config.findElement("addons");
        if (realAddOns!=null) {
            ds.config.remove(realAddOns);
        }
        realAddOns = new XML("addons");
        for (int i=0; i<addOns.size(); i++) {
            XML ao = new XML("addon");
            ao.setValue(addOns.get(i));
            realAddOns.add(ao);
        }
        ds.config.add(realAddOns);
        ds.refreshAddOns();
    }
/**
 * LevelRenderer - show levels by their localized names.
 */
    @SuppressWarnings("rawtypes")
    private static class LevelRenderer extends DefaultListCellRenderer {
        /**
         * The model still holds Level objects; only the displayed text is the localized name.
         */
        public Component getListCellRendererComponent(JList list, Object value,
              int index, boolean isSelected, boolean cellHasFocus) {
            String text = ((Level) value).getLocalizedName();
            return super.getListCellRendererComponent(list, text, index,
                  isSelected, cellHasFocus);
        }
    }
/* (non-Javadoc)
 * actionPerformed - add or remove a selected item.
 */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == bAdd) {
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                  "Exits and Views", "bsh", "vdf");
            chooser.setFileFilter(filter);
            // The chooser starts at the first selected entry, otherwise the last entry; for
            // example, three entries and no selection gives index 2. An empty list falls back to
            // ds.exitpath.
            int index = addOns.size()-1;
            int[] sels = lAddOns.getSelectedIndices();
            if (sels.length > 0) {
                index = sels[0];
            }
            String pathname;
            if (index >= 0) {
                pathname = addOns.get(index);
            } else {
                pathname = ds.exitpath;
            }
            chooser.setCurrentDirectory(new File(pathname));
            chooser.setDialogTitle(ds.getString("AddOnChooser"));
            chooser.setAcceptAllFileFilterUsed(false);

            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                // The stored path is the directory the chooser ended in, not the selected file's
                // path, and a directory already listed is ignored.
                String newDir = chooser.getCurrentDirectory().getPath().intern();
                if (addOns.contains(newDir)) return;
                addOns.add(newDir);
                lAddOns.setListData(addOns);
                setup.enableApply();
            }
        } else {
            // Any event not from Add is treated as Remove; each selected value deletes its first
            // equal entry, and Apply is enabled only when something was removed.
            Object[] sel = lAddOns.getSelectedValues();
            for (Object name : sel) {
                ListIterator<String> addOnI = addOns.listIterator();
                while (addOnI.hasNext()) {
                    if (addOnI.next().equals(name)) {
                        addOnI.remove();
                        setup.enableApply();
                        break;
                    }
                }
            }
            lAddOns.setListData(addOns);
        }
    }
}
