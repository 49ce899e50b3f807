package com.zaldetra.mainview.dataserver;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.XML;
import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Wizard to import existing data 
 */
public class ImportWizard extends Wizard {
    DataServer ds;
	Wizard wiz;
	public JFileChooser file;
	
	/** the new data being brought in */
	protected XML newData = null;
	private Vector<XML> needSched = new Vector<XML>(10);
	/**
	 * Maps a product name to the candidate servers the user still has to choose among.
	 */
	private Hashtable<String, Vector<ServicePoint>> needServer = new Hashtable<String, Vector<ServicePoint>>(30);
	/**
	 * Maps a product name to the servers chosen for it.
	 */
	private Hashtable<String, Vector<ServicePoint>> gotServer = new Hashtable<String, Vector<ServicePoint>>(30);
	/**
	 * Maps an original schedule name to its new name; an empty value removes the schedule.
	 */
	private Properties renameit = new Properties();
	private Vector<String> errors = new Vector<String>(5);
	
	// identifiers for each wizard page
	private static final String IDFILE = "InputFile";
	private static final String IDSCHED = "ResolveSchedule";
	private static final String IDSERVER = "ChooseServer";
	private static final String IDRESULTS = "Results";
	
	/**
	 * Create and present the import wizard
	 * @param us the data server to import into
	 */
	public ImportWizard(DataServer us) {
	    super(us.log);
	    ds = us;
        wiz = this;
        setTitle(ds.getString("ImportTitle"));
		// Each page registers itself with the wizard in its constructor.
		new FilePanel(ds);	// this panel is visible at start
		new SchedPanel(ds);	// not visible unless needed
		new ServerPanel(ds);// not visible unless needed
		new ResultsPanel(ds);
		wiz.setCurrentPanel(IDFILE);
		
        wiz.getDialog().setLocation(100, 100);
        JHelpAction.enableHelpKey(getDialog().getRootPane(), "export_Import");
        int ans = wiz.showModalDialog();
		ds.log.fine("Import wizard completed  result="+ans);
	}
	
	/** Page to allow user to select the file to be imported */
	private class FilePanel extends DialogPage {
		
		public FilePanel(DataServer us) {
			super(us);
			this.setLayoutVertical();
			
			JLabel importInst1 = new JLabel(ds.getString("ImportInst1"));
			importInst1.setHorizontalTextPosition(JLabel.CENTER);
			panelBuilder("inst", importInst1);
			
			panelBuilder("file", file = new JFileChooser());
			FileNameExtensionFilter filter;
			filter = new FileNameExtensionFilter(DataServer.ds.getString("ExportFileType"), "xml");
			file.setFileFilter(filter);
			file.setDialogType(JFileChooser.OPEN_DIALOG);
			file.setControlButtonsAreShown(false);
	        String dir = ds.userPreferences.get("ExportDir");
	        if(dir!=null)
	            file.setCurrentDirectory(new File(dir));
			file.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					adjustButton(evt.getNewValue());
				}
			});
			
			WizardPanelDescriptor desc = new WizardPanelDescriptor(IDFILE, this) {
				@Override
				public void aboutToDisplayPanel() {
					// initial state of Next button depends on the current selection
					adjustButton(file.getSelectedFile());
					wiz.setCancelButtonEnabled(true);
				}
				public void aboutToHidePanel() {}
				public Object getBackPanelDescriptor() {
					return null;
				}
				public Object getNextPanelDescriptor() {
					BufferedReader inputReader;
					File in = file.getSelectedFile();
					if(in == null)
						return IDRESULTS;
					
					errors.clear();
					Cursor normal = wiz.getDialog().getCursor();
					// The normal cursor is restored on every exit path below.
					wiz.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try (FileReader fileReader = new FileReader(in)) {
						inputReader = new BufferedReader(fileReader);
						newData = new XML(inputReader);
					} catch (IOException e) {
						ds.log.log(Level.SEVERE, "Error during import of "+in.getName()+": "+e.getMessage(), e);
						errors.add(ds.getString("ImportError1", in.getName())+" "+e.getLocalizedMessage());
                        wiz.getDialog().setCursor(normal);
						return IDRESULTS;
					}
						
					// do quick validity checks
					if(! newData.getTag().equals("export")) {
						errors.add(ds.getString("ImportError2", in.getName())+" <"+newData.getTag()+"/>");
						wiz.getDialog().setCursor(normal);
						return IDRESULTS;
					}
					
					// Choices made for an earlier file must not carry over to a newly read one.
					renameit.clear();
					gotServer.clear();
					mergeSchedules();
					mergeProducts();
					wiz.getDialog().setCursor(normal);
					// The schedule page comes before the server page, and either one is shown only
					// if it is needed.
					if(! needSched.isEmpty())
						return IDSCHED;
					if(! needServer.isEmpty())
						return IDSERVER;
					
					return IDRESULTS;
				}
			};
			wiz.registerWizardPanel(IDFILE, desc);
		}
		
		/** Enable/disable the Next button based on whether the selected file exists */
		private void adjustButton(Object test) {
			// Only null or a File changes the button; any other value leaves it as it is.
			if(test == null)
				wiz.setNextFinishButtonEnabled(false);
			else if(test instanceof File)
				wiz.setNextFinishButtonEnabled(((File)test).exists());
		}
	}
	
	/** Page to allow user to edit schedule names */
	private class SchedPanel extends DialogPage {
		Vector<JTextField> fields = new Vector<JTextField>(20);
		DialogPage fieldPanel = null;
		
		public SchedPanel(DataServer us) {
			super(us);
			this.setLayoutVertical();
			
			JLabel importInst2 = new JLabel(ds.getString("ImportSchedInst"));
			panelBuilder("inst2", importInst2);

			WizardPanelDescriptor desc = new WizardPanelDescriptor(IDSCHED, this) {
				public Object getBackPanelDescriptor() {
					return IDFILE;
				}
				public Object getNextPanelDescriptor() {
					if(! needServer.isEmpty())
						return IDSERVER;
					else
						return IDRESULTS;
				}
				@Override
				public void aboutToDisplayPanel() {
					// Next stays disabled until checkInput finds no conflicts left.
					wiz.setNextFinishButtonEnabled(false);
					fields.clear();
					// The field list is rebuilt on every display because needSched can change
					// between visits.
					if(fieldPanel != null)
						remove(fieldPanel);
					fieldPanel = new DialogPage(ds);
					panelBuilder("flist", fieldPanel);
					fieldPanel.setLayoutVertical();
					String name = "";
					JTextField schBox;
					for(XML sched : needSched) {
						name = sched.getValue();
						schBox = fieldPanel.textFactory("="+name, 20);
						schBox.setText(name);
						schBox.getDocument().addDocumentListener(new FieldWatcher(schBox));
						fields.add(schBox);
					}
				}
				@Override
				public void displayingPanel() {
					// This page is reached only when needSched is non-empty, so at least one field
					// exists.
					fields.get(0).requestFocus();
				}
			};
			wiz.registerWizardPanel(IDSCHED, desc);
		}		
	}
	
	/** Page to allow user to select servers */
	private class ServerPanel extends JPanel {
		
		public ServerPanel(DataServer us) {
			this.setLayout(new BorderLayout());
			JPanel servers = new JPanel();
			servers.setLayout(new BoxLayout(servers, BoxLayout.Y_AXIS));
			add(new JLabel(us.getString("ImportServerInst")), BorderLayout.NORTH);
			JScrollPane scroll = new JScrollPane(servers,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			add(scroll, BorderLayout.CENTER);
			
			WizardPanelDescriptor desc = new WizardPanelDescriptor(IDSERVER, this) {
				public Object getBackPanelDescriptor() {
					return IDFILE;
				}
				public Object getNextPanelDescriptor() {
					return IDRESULTS;
				}
				@Override
				public void aboutToDisplayPanel() {
					// create a label and checkbox for each possible target
					servers.removeAll();
					for(String product : needServer.keySet()) {
						Vector<ServicePoint> tgts = needServer.get(product);
						if(tgts.size() == 0) {
							// A product with no candidate servers gets a warning instead of
							// checkboxes.
							JLabel warn = new JLabel(ds.getString("ImportWarning", product));
							warn.setName(product);
							servers.add(warn);
						}
						else {
							JLabel hdr = new JLabel("<html><h3>"+product+"</h3></html>");
							hdr.setName(product);
							servers.add(hdr);
							for(ServicePoint sp : tgts) {
								String label = sp.context+'.'+sp.system+'.'+sp.server;
								JCheckBox box = new JCheckBox(label);
								box.setName(label);
								servers.add(box);
								box.addChangeListener(new ServerWatcher(sp));
							}
						}
					}
				}
			};
			wiz.registerWizardPanel(IDSERVER, desc);
		}
		
	
	}
	
	/** Page to inform user of end result of import and to implement it */
	private class ResultsPanel extends DialogPage {
		int schedCount = 0;
		int reqCount = 0;
		DialogPage results = null;
		
		public ResultsPanel(DataServer us) {
			super(us);
			this.setLayoutVertical();
			
			panelBuilder("inst4", "ImportResults");

			WizardPanelDescriptor desc = new WizardPanelDescriptor(IDRESULTS, this) {
                @Override
				public Object getBackPanelDescriptor() {
					return IDFILE;
				}
                @Override
				public Object getNextPanelDescriptor() {
					return FINISH;
				}
                @Override
				public void aboutToDisplayPanel() {
					if(results != null)
						remove(results);
					results = new DialogPage(ds);
					results.setLayoutVertical();
					panelBuilder("results", results);
					if(! errors.isEmpty()) {
						for(String err : errors) {
							results.panelBuilder("err", new JLabel(err));
						}
						// When there are errors, Finish is disabled, so the user can only go Back
						// or cancel.
						wiz.setNextFinishButtonEnabled(false);
					}
					else {
						// Cancel is disabled because the import is applied and saved while this
						// page is being displayed.
						wiz.setCancelButtonEnabled(false);
						renameSchedules();			
						applyInput();
						results.panelBuilder("sch", new JLabel(ds.getString("ImportRes1", Integer.toString(schedCount))));
						results.panelBuilder("req", new JLabel(ds.getString("ImportRes2", Integer.toString(reqCount))));
					}
				}
			};
			wiz.registerWizardPanel(IDRESULTS, desc);
		}
		
		/**
		 * Apply the final result of import to data server
		 */
		protected void applyInput() {
			// Counts are reset so each display reports only its own import.
			schedCount = reqCount = 0;	// each pass counts its own import
			// add each new item to config
			List<XML> news = newData.findElement("schedules");
			if(news != null) {
				schedCount += news.size();
				XML olds = ds.config.findElement("schedules");	// this is base tag (must exist)
				// Iterates over a copy because each schedule is removed from the import as it is
				// moved into config.
				for(XML s : new Vector<XML>(news)) {
					news.remove(s);
					olds.addElement(s);
				}
			}
			
			Vector<ServicePoint> tgts;
			for(XML item : newData) {
				if(item.getTag().equals("product")) {
					tgts = gotServer.get(item.getAttribute("name"));
					if(tgts == null || tgts.isEmpty())
						continue;	// no server chosen for this product
					for(ServicePoint sp : tgts)
						applyRequest(item.clone(), sp);
				}
			}
			// Config is saved once, after all schedules and requests have been merged.
			ds.saveConfig();
		}
		
		/** insert the given item at proper location in config */
		private void applyRequest(XML item, ServicePoint sp) {
			// find the correct target for the server
			XML tgtlist = ds.config.findElement("targets");
			XML curr = null;
			for(XML tgt : tgtlist) {
				if(tgt.getAttribute("context").equals(sp.context) &&
						tgt.getAttribute("system").equals(sp.system) &&
						tgt.getAttribute("server").equals(sp.server)) {
					curr = tgt;
					break;
				}
			}
			// A new target receives the whole item, so every request inside it is counted.
			if(curr == null) {	// need to create the correct server
				curr = new XML("target");
				curr.setAttribute("context", sp.context);
				curr.setAttribute("system", sp.system);
				curr.setAttribute("server", sp.server);
				curr.addElement(item);
				countReqs(item);
				tgtlist.addElement(curr);
				return;
			}
			
			insertElement(item, curr);
		}
		
		/**
		 * Recursively add item in proper location
		 * @param item the element to insert
		 * @param list the element to insert it into
		 */
		private void insertElement(XML item, XML list) {
			XML match = null;
			// find the corresponding item, if it exists, else prepare to add
			String type = item.getTag();
			String name = item.getAttribute("name");
			for(XML old : list) {
				// Every child of list must have the item's tag. Any other tag throws.
				if(! old.getTag().equals(type)) {
					// malformed data
					throw new IllegalArgumentException("Expected "+type+", found "+old.getTag());
				}
				// Requests have no name, so they are matched by full equality. last-recorded is
				// copied from each existing request first so that attribute alone never makes them
				// differ.
				if(name == null) {	// item is request (without name attr)
					if(! type.equals("request"))
						throw new IllegalArgumentException(type+" with no name attribute");
					
					// set this same as existing if not already
					item.setAttribute("last-recorded", old.getAttribute("last-recorded"));
					if(old.equals(item))
						return;	// already exists and is identical
					continue;
				}
				if(old.getAttribute("name").equals(name)) {
					match = old;
					break;
				}
			}
			
			if(match == null) {	// does not exist
				if(name == null) {	// item is request (without name attr)
					// Clears the last-recorded value left over from the last comparison above.
					item.setAttribute("last-recorded", null);
					reqCount += 1;
				}
				else {	// statistics
					countReqs(item);
				}
				// Detached from its parent before being added, so the element has only one parent.
				XML parent = item.getParent();
				if(parent != null)
					parent.remove(item);
				list.addElement(item);
				return;
			}
			
			// item exists, so recursively repeat
			for(XML item2 : new Vector<XML>(item)) {
				insertElement(item2, match);
			}
		}
		
		/** Count how many requests are contained in the given item */
		private void countReqs(XML item) {
		    // Counts request elements at any depth, but does not look inside a request.
		    for(XML item2 : item) {
		        if(item2.getTag().equals("request"))
		            reqCount += 1;
		        else
                    countReqs(item2);
		    }
		}
		
		/** Apply the user's schedule renames to the imported data */
		protected void renameSchedules() {
			// first, fix up the schedule names
			List<XML> input = newData.findElement("schedules");
			if(input != null) {
				XML news;
				String newName, n;
				for(Iterator<XML> schIt=input.iterator(); schIt.hasNext(); ) {
					news = schIt.next();
					newName = news.getValue();
					n = renameit.getProperty(newName);
					if(n == null)
						continue;	// no change
					if(n.length() == 0)
						schIt.remove();	// remove this schedule
					else
						news.setValue(n);
				}
			}
			// cycle through input data elements and rename each rule's schedule
			for(Iterator<XML> data = newData.iterator(); data.hasNext(); ) {
				XML item = data.next();
				if(item.getTag().equals("product")) {
					// drop products without a chosen server
					Vector<ServicePoint> tgts = gotServer.get(item.getAttribute("name"));
					// Products with no entry in gotServer are dropped. An empty list is kept here
					// but skipped by applyInput.
					if(tgts == null) {
						data.remove();
						continue;
					}
					// The schedule attribute sits three levels below the product element.
					for(XML v : item) {
						for(XML f : v) {
							for(XML r : f) {
								String sch = r.getAttribute("schedule");
								if(sch == null)
									continue;
								String n = renameit.getProperty(sch);
								if(n == null)
									continue;	// no change
								r.setAttribute("schedule", n);
							}
						}
					}				
				}
			}
		}
	}
	
	/** determine which schedules need renamed before they can be merged */
	private void mergeSchedules() {
		needSched.clear();
		List<XML> newSched = newData.findElement("schedules");
		if(newSched == null)
			return;

		XML oldSched = ds.config.findElement("schedules");
		XML olds;
		String newName, n;
		XML news;
		for(Iterator<XML> schIt=newSched.iterator(); schIt.hasNext(); ) {
			news = schIt.next();
			newName = news.getValue();
			// Renames are looked up by original value because newData is not renamed until the
			// results page.
			n = renameit.getProperty(newName);
			if(n != null)
				newName = n;
			// An empty rename marks a schedule the user removed, so it cannot conflict.
			if(newName.length() == 0)
				continue;	// removed schedule
			for(Iterator<XML> oldIt=oldSched.iterator(); oldIt.hasNext(); ) {
				olds = oldIt.next();
				// A schedule with the same name and identical content is taken out of the import
				// because config already has it. A schedule with the same name but different
				// content must be renamed first. Only the first existing match is checked.
				if(olds.getValue().equals(newName)) {
					if(! olds.equals(news))
						needSched.add(news);
					else
						schIt.remove();
					break;
				}
			}
		}
	}

	/** Set up the tables of target servers for all products in this import */
	private void mergeProducts() {
		Hashtable<ServicePoint, Vector<HostServer>> targets = ds.getTargets();
		needServer.clear();
		for(XML prod : newData) {
			if(prod.getTag().equals("product")) {	// skip schedule list if present
				String pname = prod.getAttribute("name");
				// gotServer was cleared before this call, so this skips only a product name that
				// appears again in the same file after getting a single server.
				if(gotServer.get(pname) == null) {	// new product
					Vector<ServicePoint> tgts = new Vector<ServicePoint>(10);
					for(ServicePoint sp : targets.keySet()) {
						if(sp.product.equals(pname))
							tgts.add(sp);
					}
					// With zero candidates the product still goes into needServer with an empty
					// list, so ServerPanel shows a warning for it. With exactly one candidate it
					// is chosen automatically. With several, the user picks.
					if(tgts.size() == 0) {
						ds.log.warning("No instance of "+pname+" found on available hosts while importing "+file.getSelectedFile().getName());
					}
					if(tgts.size() == 1) {
						gotServer.put(pname, tgts);
					}
					else
						needServer.put(pname, tgts);
				}
			}
		}
	}

	/**
	 * Watches a schedule name field for edits.
	 */
	private class FieldWatcher implements DocumentListener {
		private JTextField field;
		
		/**
		 * Constructor
		 * @param field The JTextField to be watched
		 */
		public FieldWatcher(JTextField field) {
			this.field = field;
		}
		
		public void changedUpdate(DocumentEvent e) {}
		
		public void insertUpdate(DocumentEvent e) { checkInput(field); }
		
		public void removeUpdate(DocumentEvent e) { checkInput(field); }
	}
	
	/**
	 * Enable or disable the NEXT button, as appropriate, and save the
	 * value.
	 * @param field The JTextField which had its contents changed
	 */
	public void checkInput(JTextField field) {
		// Renames are keyed by the field's name and read back by looking up each imported
		// schedule's original value; an empty text means the schedule is dropped from the import.
		renameit.setProperty(field.getName(), field.getText());
		// mergeSchedules rebuilds needSched from scratch with all renames so far, so Next is
		// enabled only once every conflict is resolved.
		mergeSchedules();  // re-check all renames
		wiz.setNextFinishButtonEnabled(needSched.isEmpty());
	}
	
	/** ChangeListener for server lists */
	private class ServerWatcher implements ChangeListener {
		private ServicePoint sp;
		
		public ServerWatcher(ServicePoint sp) {
			this.sp = sp;
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			Vector<ServicePoint> tgts = gotServer.get(sp.product);
			if(tgts == null)
				tgts = new Vector<ServicePoint>(5);
			int pos = -1;
			for(int i=0; i<tgts.size(); i++) {
				// Identity comparison is enough because the checkboxes hold the same ServicePoint
				// objects that are in needServer.
				if(tgts.get(i) == sp) {
					pos = i;
					break;
				}
			}
			if(((JCheckBox)e.getSource()).isSelected()) {
				if(pos >= 0)
					return;
				tgts.add(sp);
			}
			else {
				if(pos < 0)
					return;
				tgts.remove(pos);
			}
			// Put back every time, because the list may have just been created.
			gotServer.put(sp.product, tgts);
		}
	}
}
