package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Component;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Dialog to edit one schedule: &lt;schedule earliest="H:MM" latest="H:MM" DAYS="..."&gt;NAME&lt;/schedule&gt;,
 * as Monitor.enforceSchedule reads it. DAYS holds Calendar.DAY_OF_WEEK digits, absent for every day.
 */
public class ScheduleDialog extends DialogPage {
    /** The schedule being edited, never changed itself */
    private final XML schedule;
    /** Configuration whose schedules a new name must not repeat; null when only times and days change */
    private final XML config;
    private final Component parent;
    /** True for a schedule that has no name yet */
    private final boolean isNew;
    protected JTextField name;
    protected JTextField earliest;
    protected JTextField latest;
    protected JCheckBox[] days = new JCheckBox[7];

    /**
     * Build the dialog page for a schedule<br>
     *
     * @param us - the data server
     * @param schedule - schedule to edit; one without a name is a new schedule
     * @param config - configuration holding the schedules, or null
     * @param parent - component the dialog is shown over
     */
    public ScheduleDialog(DataServer us, XML schedule, XML config, Component parent) {
        super(us);
        this.schedule = schedule;
        this.config = config;
        this.parent = parent;
        isNew = schedule.getValue().length() == 0;
        name = textFactory("schName", 20);
        name.setText(schedule.getValue());
        name.setEditable(isNew && config != null);
        earliest = textFactory("schEarliest", 5);
        earliest.setText(schedule.getAttribute("earliest"));
        latest = textFactory("schLatest", 5);
        latest.setText(schedule.getAttribute("latest"));
        LabeledPanel dayPanel = new LabeledPanel();
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        String dayList = schedule.getAttribute("DAYS");
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            days[d - 1] = new JCheckBox(dayNames[d], dayList == null || dayList.indexOf((char) ('0' + d)) >= 0);
            dayPanel.add(days[d - 1]);
        }
        panelBuilder("schDays", dayPanel);
    }

    /**
     * Show the dialog until it is cancelled or holds valid values<br>
     *
     * @return a new element when something changed, the given element when nothing changed or an
     *         existing schedule's dialog is cancelled, null when a new schedule is cancelled
     */
    public XML ask() {
        while (JOptionPane.showConfirmDialog(parent, this, ds.getString("schTitle"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            String error = check();
            if (error == null) {
                return edited();
            }
            JOptionPane.showMessageDialog(parent, error, ds.getString("schTitle"), JOptionPane.ERROR_MESSAGE);
        }
        return isNew ? null : schedule;
    }

    /**
     * Check the values entered<br>
     *
     * @return the error message, or null when they are valid
     */
    protected String check() {
        if (!validTime(earliest.getText()) || !validTime(latest.getText())) {
            return ds.getString("schBadTime");
        }
        if (isNew && config != null) {
            String n = name.getText().trim();
            if (n.length() == 0) {
                return ds.getString("schBadName");
            }
            for (XML sch : config.findElement("schedules")) {
                if (sch.getValue().equals(n)) {
                    return ds.getString("schBadName");
                }
            }
        }
        return null;
    }

    /**
     * A time is empty (no limit) or H:MM from 0:00 to 24:00
     */
    private static boolean validTime(String t) {
        t = t.trim();
        return t.length() == 0 || t.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]|24:00");
    }

    /**
     * Build the schedule from the values entered<br>
     *
     * @return a new element, or the given one when nothing changed
     */
    protected XML edited() {
        XML sch = schedule.clone();
        if (isNew && config != null) {
            sch.setValue(name.getText().trim());
        }
        sch.setAttribute("earliest", emptyIsNull(earliest.getText()));
        sch.setAttribute("latest", emptyIsNull(latest.getText()));
        StringBuffer dayList = new StringBuffer(7);
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            if (days[d - 1].isSelected()) {
                dayList.append((char) ('0' + d));
            }
        }
        sch.setAttribute("DAYS", dayList.length() == 7 ? null : dayList.toString());
        return sch.equals(schedule) ? schedule : sch;
    }

    private static String emptyIsNull(String s) {
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}
