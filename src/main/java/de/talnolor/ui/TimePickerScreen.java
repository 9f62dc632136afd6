/*
 * Provides a form row for entering a time of day, with optional earliest and latest bounds,
 * through a selection dialog. The constructor turns the bound strings into hhmm integers and seeds
 * the initial value. open builds a fresh OptionPanel from the interval and the current value.
 * onSelected returns to the owner page, and on OK passes the dialog's value to setValue. setValue
 * checks the value against the bounds and refreshes the display text through Localizer.formatTime.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.StringUtils;

import java.util.Calendar;

/**
 * Eingabefeld fuer eine Uhrzeit, die ueber einen Auswahldialog gesetzt wird.
 */
public class TimePickerScreen	extends ItemRow
									implements SelectionListener
	{

	/** Dialog */
	private OptionPanel					dialog;

	/** Zurueck Command */
	private Choice						backCommand			= new Choice(
																	Localizer
																			.getText("CMD_BACK"),
																	Choice.BACK,
																	1);

	/** OK Command */
	private Choice						okCommand			= new Choice(
																	Localizer
																			.getText("CMD_OK"),
																	Choice.OK,
																	0);

	/** Owner-Panel */
	private BasePanel					owner;

	/** Min TIME (0=not set) */
	private int							minTime				= 0;

	/** Max TIME (0=not set) */
	private int							maxTime				= 0;

	/** Minuteninterval */
	int									interval			= 5;

	public TimePickerScreen(String title, String desc, String time,
			String minTime, String maxTime, BasePanel owner)
		{
		super(title);
		setStyle("TA_TIME");
		setTag(desc);
		try
			{
			if (minTime != null && minTime.length() != 0)
				{
				// The bound is parsed with parseTime and stored as hhmm, so "06:30" becomes 630;
				// "00:00" becomes 0, which this class reads as no bound.
				this.minTime = Localizer.toHhmm(parseTime(minTime));
				}
			if (maxTime != null && maxTime.length() != 0)
				{
				this.maxTime = Localizer.toHhmm(parseTime(maxTime));
				}
			// Both bounds are cleared whenever maxTime is below minTime, so setValue then accepts
			// any time.
			if (this.maxTime < this.minTime)
				{
				// Error in config!
				this.minTime = 0;
				this.maxTime = 0;
				}
			// A null time, or an empty time while a lower bound exists, only shows the raw minTime
			// string and stores no value; other strings go through the bounds check in setValue.
			if (time == null || (time.length() == 0 && this.minTime != 0))
				{
				// Standardzeitvorgabe fuer das Eingabefeld
				setDisplayText(minTime);
				}
			else
				{
				setValue(time);
				}
			}
		catch (Exception e)
			{}
		this.owner = owner;
		MultiImage resIcon = null;
		MultiImage[] Icon = null;
		MultiImage[] resIconS = null;
		try
			{
			// If an icon fails to load, the arrays stay null and setImages receives null.
			resIcon = new MultiImage("buttons", "TIME");
			resIconS = new MultiImage[]
				{ new MultiImage("buttons_s", "TIME") };
			}
		catch (Exception e)
			{

			}
		if (resIcon != null)
			{
			Icon = new MultiImage[]
				{ resIcon };
			}
		setImages(Icon, resIconS, new int[]
			{ 0 });
		}

	@Override
	public void open(boolean focus)
		{
		// The dialog is rebuilt on each open, so it always starts from the current interval and
		// value.
		dialog = new OptionPanel(2, Localizer.getText("CAL_TIME"), this,
				okCommand, backCommand);
		dialog.setIndex(this.interval);
		dialog.setParams((TalnolorDateTime) getValue());
		dialog.setListener(this);
		dialog.addItem(backCommand);
		dialog.addItem(okCommand);
		AppHelper.showScreen((ScreenProvider) dialog);
		}

	public void setInterval(int _interval)
		{
		this.interval = _interval;
		}

	/**
	 * Setzt den Wert.
	 * 
	 * @param value Der Wert (TalnolorDateTime oder String)
	 */
	@Override
	public void setValue(Object value)
		{
		Object obj = getValue();
		TalnolorDateTime d = null;
		/* Parse fuer String oder fuer DateTime */
		if (value instanceof TalnolorDateTime)
			{
			d = (TalnolorDateTime) value;
			}
		else if (value instanceof String && ((String) value).length() > 0)
			{
			d = parseTime((String) value);
			}
		/* Auf Min,Max pruefen */
		if (d != null)
			{
			// Zero means unset: with bounds 630 and 1800, 1200 is accepted, but 1900 is rejected
			// and the previous value is kept.
			if ((minTime == 0 && maxTime == 0)
				|| (minTime != 0 && maxTime == 0 && Localizer.toHhmm(d) >= minTime)
				|| (minTime == 0 && maxTime != 0 && Localizer.toHhmm(d) <= maxTime)
				|| (minTime != 0 && maxTime != 0 && Localizer.toHhmm(d) >= minTime && Localizer
						.toHhmm(d) <= maxTime))
				{
				obj = new TalnolorDateTime(d);
				}
			}
		/* Wenn noch nicht gesetzt, aktuelle Zeit als Wert verwenden */
		if (obj == null)
			{
			// Used when no value has been accepted and none was stored before.
			obj = new TalnolorDateTime();
			}
		setDisplayText((Localizer.formatTime((TalnolorDateTime) obj)));
		super.setValue(obj);
		}

	/**
	 * Behandelt die Auswahlaktion
	 */
	@Override
	public void onSelected(Choice choice, BasePanel panel)
		{
		// Back and OK both return to the owner page; only OK with non-null dialog params stores a
		// value.
		if (choice == backCommand && panel == dialog)
			{
			AppHelper.pushPageDefault(getOwner(), null, 9);
			}
		else if (choice == okCommand && panel == dialog
				&& dialog.getParams() != null)
			{
			AppHelper.pushPageDefault(getOwner(), null, 9);
			setValue(dialog.getParams());
			}
		}

	/**
	 * Uebersetzt einen String in eine Zeit Format
	 * 
	 * @param str Der String
	 */
	public static TalnolorDateTime parseTime(String str)
		{
		// Strips the left-to-right mark, which formatDateWeekday can add, before splitting on
		// INT_ZEITSEP.
		str = str.replaceAll("\u200E", "");
		String[] elems;
		TalnolorDateTime d = new TalnolorDateTime();

		elems = StringUtils.split(str, Localizer.getText("INT_ZEITSEP"));
		d.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(elems[0]));
		d.setField(Calendar.MINUTE,
				Integer.parseInt(elems[1]));
		// Zeitpunkt in ein neues Objekt uebernehmen
		TalnolorDateTime result = new TalnolorDateTime();
		result.setMillis(d.getMillis());
		return result;
		}

	/** @return Returns the owner. */
	protected BasePanel getOwner()
		{
		return owner;
		}
	}
