package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.nvbapi.HostServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Clock label prefixed with a health letter, over a UTC, local or host zone choice, coloured by
 * how many hosts are active.
 */
@SuppressWarnings("serial")
public class Clock extends JPanel
{
	private Font cfont;				// Font to use on the clock display
	private DataServer ds;			// Access to settings
	private JLabel clock;			// Clock widget
	private JRadioButton bHost;		// DCM specified time zone button
	private JRadioButton bUTC;		// UTC time zone button
	private JRadioButton bLocal;	// Local time zone button
	private JPanel buttons;			// Container for the various radio buttons
	private static final String CLOCKFORMAT = "ClockFormat";	// Preferences key
	private static final String HOST = "host";
	private static final String LOCAL = "local";
	private static final String UTC = "UTC";

	private static final Color cGreen = new Color(200, 255, 200);
	private static final Color cYellow = new Color(255, 240, 200);
	private static final Color cRed = new Color(255, 200, 200);
	private static final char SMILE = 'S';
	private static final char NEUTRAL = 'N';
	private static final char FROWN = 'F';

	private Timer timer;
	private char health;
	
	public Clock()
	{
		super(new BorderLayout());
		ds = DataServer.getDataServer();
		// Daemon timer, so pending beeps never keep the JVM alive.
		timer = new Timer(true);
		health = ' ';
		
		buttons = new JPanel(new GridLayout(1, 3));

		// Load the digital clock font
		InputStream is = getClass().getResourceAsStream(ds.getString("ClockFont"));
		// The panel font stays in use when the clock font resource is missing or fails to load.
		cfont = getFont();				// Remember normal font
		if (is != null)
		{
			try
			{
				cfont = Font.createFont(Font.TRUETYPE_FONT, is);
			}
			catch (FontFormatException e)	// invalid font
			{
				ds.log.log(Level.SEVERE, "Bad font file", e);
			}
			catch (IOException e)			// Can't read file
			{
				ds.log.log(Level.SEVERE, "Font I/O error", e);
				e.printStackTrace();
			}
			finally
			{
				try { is.close(); } catch (IOException e) {}
			}
		}

		clock = new JLabel("S 00:00:00 AM");
		clock.setFont(cfont.deriveFont(26.0f));		// TODO size? TODO overall resize

		ButtonGroup buttonGroup = new ButtonGroup();

		// Retrieve preference or use default
		String clockFormat = ds.userPreferences.get(CLOCKFORMAT);
		if (clockFormat == null)
		{
			clockFormat = LOCAL;
			ds.userPreferences.put(CLOCKFORMAT, clockFormat);
		}
			
		bUTC = new JRadioButton(ds.getString("ClockUTC"),clockFormat.equals(UTC));
		buttonGroup.add(bUTC);
		buttons.add(bUTC);
		bLocal = new JRadioButton(ds.getString("ClockLocal"),clockFormat.equals(LOCAL));
		bLocal.setToolTipText(Calendar.getInstance().getTimeZone().getDisplayName());
		buttonGroup.add(bLocal);
		buttons.add(bLocal);
		bHost = new JRadioButton(ds.getString("ClockHost"),clockFormat.equals(HOST));
		buttonGroup.add(bHost);
		buttons.add(bHost);

		// A Swing timer fires on the event dispatch thread, so the label and buttons are updated
		// there every 1000 ms.
		javax.swing.Timer ticker = new javax.swing.Timer(1000, new ActionListener()
		{		
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Set up the proper format: determine the proper time zone, set it, format, and save it
				DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				// Only UTC sets a zone; host mode formats in the local zone after shifting the
				// time.
				if (bUTC.isSelected()) 
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				String t = UTC;
				if (bLocal.isSelected())
					t = LOCAL;
				else if (bHost.isSelected())
					t = HOST;
				// Stored on every tick so the latest selection is kept.
				ds.userPreferences.put(CLOCKFORMAT, t);
								
				// Determine the time to display and format it
				Date now = new Date();
				// Host mode adds the timeDelta of the host named by clock-master; if none matches,
				// local time is shown.
				if (bHost.isSelected() && ds.config != null)
				{
					String cm = ds.config.getAttribute(Constants.CLOCKMASTER);
					if (cm != null)
					{
						for (int i = 0; i < DataServer.hosts.size(); i++)
						{
							HostServer hs = DataServer.hosts.elementAt(i);
							if (hs.getName().equals(cm))
							{
								now = new Date(now.getTime() + hs.timeDelta);
								break;
							}
						}
					}
				}

				// Update display
				String time = df.format(now);
				// Health is recomputed after the text is set, so the letter shown lags the colour
				// by one tick.
				clock.setText(health + " " + time);
				adjustColor();
			}
		});
		ticker.start();

		this.add(clock, BorderLayout.CENTER);
		this.add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Adjust the background color of the display and buttons to reflect the overall health of the connections.
	 */
	protected void adjustColor()
	{
		int tCount = ds.getTotalHostCount();
		int aCount = ds.getActiveHostCount();
		char oldHealth = health;
		// Health is SMILE when all hosts are active, NEUTRAL when some are not, and FROWN when
		// none are, including when there are no hosts.
		health = SMILE;				// Assume we start out OK
		if (aCount != tCount)		// Some hosts aren't running
			health = NEUTRAL;		// Slightly not happy
		// No hosts ever started or none of the started ones are running any more?
		if (aCount == 0)
			health = FROWN;			// VERY unhappy
		
		Color bkg = cGreen;
		if (health == NEUTRAL)
			bkg = cYellow;
		else if (health == FROWN)
			bkg = cRed;
		this.setBackground(bkg);
		if (buttons != null)
		{
			bUTC.setBackground(bkg);
			bLocal.setBackground(bkg);
			bHost.setBackground(bkg);
		}
		// Get our attention for non-HAPPY health, plus if health changed since last
		if (health != oldHealth && oldHealth != ' ')	// first time we are started up
		{
			TimerTask beeper1 = new TimerTask() { public void run() { getToolkit().beep(); }};
			TimerTask beeper2 = new TimerTask() { public void run() { getToolkit().beep(); }};

			getToolkit().beep();														// Do this one immediately
			if (health != SMILE) timer.schedule(beeper1, 500 );		// second beep after half second
			if (health == FROWN)    timer.schedule(beeper2, 1000);	// extra beep after one second delay
		}
	}
}
