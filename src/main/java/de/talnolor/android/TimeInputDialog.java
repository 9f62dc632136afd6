package de.talnolor.android;

import a.a.a.b;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;

import java.io.IOException;
import java.util.Calendar;

/**
 * Panel that shows a dialog with a date wheel, hour and minute wheels, or both, chosen by the
 * fields bit mask. It reports the result to the DateTimeListener on OK, Abort or cancel.
 */
public class TimeInputDialog extends BasePanel implements b, DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener, SelectionListener {
	private a.a.a.j hourWheel;
	private a.a.a.j minuteWheel;
	private a.a.a.j dateWheel;

	private a.a.a.a.e hourAdapter;
	private a.a.a.a.e minuteAdapter;
	private DateWheelAdapter dateAdapter;

	private boolean is12Hour;

	private AlertDialog dialog;

	private Choice okButton = null;
	private Choice cancelButton = null;

	private TextView display;

	private DateTimeListener dateTimeListener = null;

	private boolean userChanged = false;

	/**
	 * The minute is the minute wheel index times this step. With 5 the adapter bound is 60 / 5 =
	 * 12.
	 */
	private int minuteStep = 5;

	/**
	 * Bit mask fixed at construction: 1 date, 2 time. Only 3 makes updateDisplay put the date and
	 * the time on two lines.
	 */
	private final int fields;

	/**
	 * Constructor.
	 * 
	 * @param dateTimeListener
	 *            The DateTimeListener to receive callbacks when a date/time is
	 *            selected.
	 * @param types
	 *            Bit mask of the shown fields (1 date, 2 time).
	 */
	public TimeInputDialog(DateTimeListener dateTimeListener, int types) {
		fields = types;

		this.dateTimeListener = dateTimeListener;

		okButton = new Choice(Localizer.getText("CMD_OK"), Choice.TYPE_OK, 1);
		addItem(okButton);
		cancelButton = new Choice(Localizer.getText("CMD_ABORT"), Choice.TYPE_CANCEL, 2);
		addItem(cancelButton);

		setListener(this);

		// Create the adapter that will return a view for each hour as
		// per the "00..23"
		//
		is12Hour = !DateFormat.is24HourFormat(TalnolorActivity.activity);
		hourAdapter = new a.a.a.a.c(TalnolorActivity.activity, 0, 23, "%02d");
		hourWheel = new a.a.a.j(TalnolorActivity.activity);
		hourWheel.a(true);
		hourWheel.a(hourAdapter);
		hourWheel.a(this);

		// Create the adapter that will return a view for each minute step
		// per the "00..59"
		//
		minuteAdapter = new a.a.a.a.d(TalnolorActivity.activity, 0, 60 / minuteStep,
				minuteStep, "%02d");
		minuteWheel = new a.a.a.j(TalnolorActivity.activity);
		minuteWheel.a(true);
		minuteWheel.a(minuteAdapter);
		minuteWheel.a(this);

		// Create the adapter that will return a view for each day of a
		// block of four years
		//
		dateAdapter = new DateWheelAdapter(TalnolorActivity.activity);
		dateWheel = new a.a.a.j(TalnolorActivity.activity);
		dateWheel.a(true);
		dateWheel.a(dateAdapter);
		dateWheel.a(this);

		// Set up the wheels inside a horizontal Linear Layout
		//
		LinearLayout wheelLayout = new LinearLayout(TalnolorActivity.activity);

		DisplayMetrics dm = new DisplayMetrics();
		TalnolorActivity.activity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The date wheel gets weight 3 and the hour and minute wheels get weight 1 each. Each
		// wheel needs its own LayoutParams because weight is stored per view.
		if ((fields & 1) != 0) {
			hp.weight = 3f;
			wheelLayout.addView(dateWheel, hp);
		}
		if ((fields & 2) != 0) {
			hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			hp.weight = 1f;
			wheelLayout.addView(hourWheel, hp);

			hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			hp.weight = 1f;
			wheelLayout.addView(minuteWheel, hp);
		}

		// The title with an icon and the date/time text
		// (the text field width depends on the dialog content,
		// so we need a dummy text)
		//

		LinearLayout catSearchLayout = new LinearLayout(TalnolorActivity.activity);
		catSearchLayout.setOrientation(LinearLayout.HORIZONTAL);

		BitmapHolder bh = null;
		// A missing or unreadable icon leaves the ImageView empty rather than failing the dialog.
		try {
			bh = BitmapHolder.load("/ic_dialog_time.png");
		} catch (IOException e) {
		}
		ImageView img = new ImageView(TalnolorActivity.activity);
		if (bh != null) {
			img.setImageBitmap(bh.getBitmap2());
		}
		img.setPadding(5, 5, 5, 5);
		catSearchLayout.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		display = new TextView(TalnolorActivity.activity);

		display.setTextSize(ItemRow.tag() * 2f);
		display.setTextColor(0xFFFFFFFF);

		display.setPadding(5, 5, 5, 5);

		// This must come after display is created, because updateDisplay writes into it.
		setTime(0, 0, true);

		// The widest expected text is measured so the title keeps one width while the wheels turn.
		// " WW" leaves room for AM or PM.
		String dummy = "WW, 99. WWW 9999\n99:99" + (is12Hour ? " WW" : "");
		Rect catSearchRect = new Rect();
		display.getPaint().getTextBounds(dummy, 0, dummy.length(),
				catSearchRect);

		display.setMinimumWidth(catSearchRect.right);

		catSearchLayout.addView(display, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		RelativeLayout timeDateLayout = new RelativeLayout(
				TalnolorActivity.activity);
		RelativeLayout.LayoutParams tdlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tdlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tdlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		timeDateLayout.addView(wheelLayout, tdlp);

		// And pass everything over to the dialog it's going to display in..
		dialog = new AlertDialog.Builder(TalnolorActivity.activity).setPositiveButton(
				Localizer.getText("CMD_OK"), this).setNegativeButton(
				Localizer.getText("CMD_ABORT"), this).setOnCancelListener(this)
				.setCustomTitle(catSearchLayout).setView(timeDateLayout)
				.create();
	}

	/**
	 * The new adapter does not rescale the wheel index, so the shown minute becomes the old index
	 * times the new step. A step of 0 throws on 60 / 0.
	 */
	public void setMinuteStep(int step) {
		minuteStep = step;
		minuteAdapter = new a.a.a.a.d(TalnolorActivity.activity, 0, 60 / minuteStep,
				minuteStep, "%02d");
		minuteWheel.a(minuteAdapter);
	}

	/**
	 * When a dialog button is clicked, notify the calling object via a call to
	 * DateTimeListener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other button values are ignored.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onSelected(okButton, this);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			onSelected(cancelButton, this);
		}
	}

	/**
	 * When the dialog is cancelled, notify the calling object via a call
	 * to DateTimeListener.
	 */
	@Override
	public void onCancel(DialogInterface d) {
		// Back or a touch outside the dialog is reported the same way as Abort.
		onSelected(cancelButton, this);
	}

	/**
	 * Return the time and date data to the calling object via the
	 * DateTimeListener callback methods.
	 * 
	 * @see DateTimeListener#onStateChanged
	 * @see DateTimeListener#onDateChanged
	 */
	@Override
	public void onSelected(Choice item, BasePanel panel) {
		// The date is rebuilt as 1 January of the block start plus the wheel's d() days, and
		// Calendar rolls months and years. Example: 2020 plus 400 days gives 4 February 2021.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, dateAdapter.getStartYear());
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		cal.add(Calendar.DAY_OF_MONTH, dateWheel.d());

		// On OK the time is reported before the date, and on cancel the order is reversed. Both
		// calls always happen, with ok set to false on cancel. The month is 0-based, as in
		// Calendar.MONTH.
		if (item.getType() == Choice.TYPE_OK) {
			dateTimeListener.onStateChanged(true, hourWheel.d(), minuteWheel.d()
					* minuteStep);
			dateTimeListener.onDateChanged(true, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		} else if (item.getType() == Choice.TYPE_CANCEL) {
			dateTimeListener.onDateChanged(false, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			dateTimeListener.onStateChanged(false, hourWheel.d(), minuteWheel.d()
					* minuteStep);
		}
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public Dialog createDialog() {
		return dialog;
	}

	/**
	 * Wheel change listener - when a wheel is changed, update the
	 * display.
	 */
	@Override
	public void a(a.a.a.j wheel, int oldWheelPosition,
			int newWheelPosition) {
		// With calendars, a special hack is used:
		// if a wheel has passed it's initial position in the opposite
		// direction to the one it was originally used, another 'block'
		// of years is added to the roll (see DateWheelAdapter#a)
		//
		if (wheel == dateWheel) {
			// 200 and 1200 mark the first and last stretch of the 1461-day block. A jump from
			// below 200 to above 1200 means the wheel wrapped backwards past 1 January of the
			// first year, so the block moves 4 years earlier. The opposite jump moves it 4 years
			// later. The backward shift needs userChanged to be set.
			if (userChanged && oldWheelPosition < 200 && newWheelPosition > 1200) {
				dateAdapter.setStartYear(dateAdapter.getStartYear() - 4);
			}

			if (oldWheelPosition > 1200 && newWheelPosition < 200) {
				dateAdapter.setStartYear(dateAdapter.getStartYear() + 4);
			}

			// The corrections are recomputed on every move. Near the start of the block, December
			// days belong to the previous block; near the end, January days belong to the next
			// one.
			dateAdapter.clearCorrections();
			if (newWheelPosition < 200) {
				dateAdapter.setDecemberCorrection();
			}
			if (newWheelPosition > 1200) {
				dateAdapter.setJanuaryCorrection();
			}
			userChanged = true;
		}
		updateDisplay();
	}

	/**
	 * Update the time display when, for example, the position of a wheel is
	 * changed.
	 * 
	 * @see #updateDisplay
	 */
	public void setTime(int h, int m, boolean updateWheels) {
		// With updateWheels false, only the text is refreshed.
		if (updateWheels) {
			// Steps of 5 or more round to the nearest step: with 5, minute 7 gives index 1 (05)
			// and minute 8 gives index 2 (10). Smaller steps truncate.
			if (minuteStep >= 5)
				minuteWheel.b((m + 2) / minuteStep);
			else
				minuteWheel.b((m) / minuteStep);
			
			hourWheel.b(h);
		}
		updateDisplay();
	}

	/**
	 * y is the full year, m the 0-based month and d the day of the month. The first year of a
	 * block is always treated as having 366 days.
	 */
	public void setDate(int y, int m, int d, boolean updateWheel) {
		/*
		 * Select the block of four years containing the year and compute
		 * the day index of the date within that block.
		 */
		int firstYearInBlock = (y / 4) * 4;
		dateAdapter.setStartYear(firstYearInBlock);
		// leap 0 is the first year of the block. Years 1 to 3 skip 366 + (leap - 1) × 365 days.
		int leap = y % 4;

		int daySelected = d - 1;

		if (leap > 0) {
			daySelected += 366;
			daySelected += (leap - 1) * 365;
		}

		// The cases fall through on purpose, so each month adds the lengths of all earlier months.
		// Example: 5 March 2023 gives 4 + 366 + 730 + 28 + 31 = 1159 in block 2020. A month
		// outside 0..11 leaves the wheel unmoved.
		switch (m) {
		case 11:
			daySelected += 30;
		case 10:
			daySelected += 31;
		case 9:
			daySelected += 30;
		case 8:
			daySelected += 31;
		case 7:
			daySelected += 31;
		case 6:
			daySelected += 30;
		case 5:
			daySelected += 31;
		case 4:
			daySelected += 30;
		case 3:
			daySelected += 31;
		case 2:
			daySelected += 28;
			if (leap == 0)
				daySelected += 1;
		case 1:
			daySelected += 31;
		case 0:
			dateWheel.b(daySelected);
			break;
		default:
			break;
		}
		/*
		 * See DateWheelAdapter#a for details of December/January
		 * correction
		 */
		if (daySelected < 200) {
			// Setting userChanged here lets a backward wrap from this position shift the block on
			// the very next move.
			dateAdapter.setDecemberCorrection();
			userChanged = true;
		}
		if (daySelected > 1200) {
			dateAdapter.setJanuaryCorrection();
		}
		updateDisplay();
	}

	/**
	 * Update the time and date on the display.
	 * 
	 * @see #setTime
	 * @see #a
	 */
	private void updateDisplay() {
		int daySelected = dateWheel.d();
		int yearAdjust = 0;
		// The first year has 366 days and the rest 365 each, so day 400 is year offset 1, 731 is
		// offset 2 and 1460 is offset 3.
		if (daySelected >= 366) {
			yearAdjust = 1 + (daySelected - 366) / 365;
		}
		int yearSelected = dateAdapter.getStartYear() + yearAdjust;
		int hourSelected = hourWheel.d();
		int minuteSelected = minuteStep * minuteWheel.d();

		String dateDisplay = "";
		// The adapter text ends with ".", so the year follows directly, as in "21.06.2024".
		if ((fields & 1) != 0)
			dateDisplay = (dateAdapter.a(daySelected)).toString() + yearSelected;
		String timeDisplay = dateDisplay;
		if ((fields & 2) != 0) {
			// 12-hour mapping: 0 becomes 12 AM, 12 becomes 12 PM, and 13 to 23 become 1 to 11 PM.
			if (is12Hour) {
				String amPm = "AM";
				if (hourSelected == 12)
					amPm = "PM";
				if (hourSelected == 0)
					hourSelected = 12;
				if (hourSelected > 12) {
					amPm = "PM";
					hourSelected -= 12;
				}
				
				if (fields == 3)
					timeDisplay = String.format("%s\n%02d:%02d %s", dateDisplay,
						hourSelected, minuteSelected, amPm);
				else
					timeDisplay = String.format("%02d:%02d %s", hourSelected,
							minuteSelected, amPm);
			} else {
				if (fields == 3)
					timeDisplay = String.format("%s\n%02d:%02d", dateDisplay,
							hourSelected, minuteSelected);
				else
					timeDisplay = String.format("%02d:%02d", hourSelected,
							minuteSelected);
			}
		}
		display.setText(timeDisplay);
	}
}
