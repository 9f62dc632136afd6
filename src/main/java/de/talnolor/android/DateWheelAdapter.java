package de.talnolor.android;

import a.a.a.a.b;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import de.talnolor.ui.Localizer;

import java.util.Calendar;

/**
 * Wheel adapter with one item per day of a four-year block that starts on 1 January of a year
 * divisible by 4.
 */
public class DateWheelAdapter extends b {

	/**
	 * This calendar is shared, so a(position) resets it to the block start on every call before
	 * adding days.
	 */
	private Calendar calendar = Calendar.getInstance();

	private String[] weekdayNames =

	{
			Localizer.getText("INT_WE6"), Localizer.getText("INT_WE0"),
			Localizer.getText("INT_WE1"), Localizer.getText("INT_WE2"),
			Localizer.getText("INT_WE3"), Localizer.getText("INT_WE4"),
			Localizer.getText("INT_WE5") };

	private String[] monthNames =

	{ Localizer.getText("INT_MON1"), Localizer.getText("INT_MON2"),
			Localizer.getText("INT_MON3"), Localizer.getText("INT_MON4"),
			Localizer.getText("INT_MON5"), Localizer.getText("INT_MON6"),
			Localizer.getText("INT_MON7"), Localizer.getText("INT_MON8"),
			Localizer.getText("INT_MON9"), Localizer.getText("INT_MON10"),
			Localizer.getText("INT_MON11"), Localizer.getText("INT_MON12") };

	/**
	 * Always a multiple of 4, because the constructors and setStartYear all round it down.
	 */
	private int startYear;

	// If the calendar wheel wraps around into a neighbouring 'block' of
	// four years, these corrections shift the year of December or January
	// days by one block.
	//
	private boolean decemberCorrection = false; // true if December days belong
												// to the previous block
	private boolean januaryCorrection = false; // true if January days belong
												// to the next block

	/**
	 * Construct an adapter spanning four years.
	 * 
	 * @param context
	 *            The context
	 * @param startYear
	 *            The starting year for the adapter, rounded down to a
	 *            multiple of 4.
	 */
	public DateWheelAdapter(Context context, int startYear) {
		super(context);
		this.startYear = (startYear / 4) * 4;
		calendar.set(Calendar.YEAR, this.startYear);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * Construct an adapter spanning four years, starting with the block
	 * containing the current year.
	 * 
	 * @param context
	 *            The context
	 */
	public DateWheelAdapter(Context context) {
		super(context);
		Calendar today = Calendar.getInstance();
		startYear = ((today.get(Calendar.YEAR)) / 4) * 4;
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	public CharSequence a(int position) {
		/*
		 * Add 'position' days to January 1st of the first year of the block.
		 */
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		calendar.add(Calendar.DAY_OF_MONTH, position);

		int days = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int months = month + 1;
		// This uses the same 366/365 year rule as TimeInputDialog.updateDisplay, and the two must
		// stay in step.
		int yearAdd = (position >= 366) ? (position - 366) / 365 + 1 : 0;
		int years = (yearAdd == 0) ? startYear : startYear + yearAdd;

		// A correction moves the year by one whole block of 4 years, for the month that wrapped in
		// from the neighbouring block.
		if (decemberCorrection && (months == 12)) {
			years = years - 4;
		}
		if (januaryCorrection && (months == 1)) {
			years = years + 4;
		}
		/*
		 * Adjust the month and year if the date happened to fall in the
		 * beginning of a year.
		 */
		if (months < 3) {
			months += 12;
			years--;
		}

		/* Algorithm for calculating day of the week */
		int weekday = days + 2 * months;
		weekday += (3 * (months + 1)) / 5;
		weekday += years;
		weekday += years / 4;
		weekday -= years / 100;
		weekday += years / 400 + 1;
		weekday %= 7;

		// The day is not padded but the month is: 5 March gives "5.03.".
		return new StringBuilder().append(days).append(".")
				.append((month < 9) ? "0" : "").append(month + 1).append(".")
				.toString(); // Output looks like 21.06.
	}

	@Override
	public int a() {
		// 1461 = 366 + 3 × 365 days, one item per day.
		return 1461;
	}

	public void setStartYear(int startYear) {
		// Rounded down, so 2023 becomes 2020.
		this.startYear = (startYear / 4) * 4;
	}

	public int getStartYear() {
		return startYear;
	}

	public void setDecemberCorrection() {
		decemberCorrection = true;
	}

	public void setJanuaryCorrection() {
		januaryCorrection = true;
	}

	public void clearCorrections() {
		januaryCorrection = false;
		decemberCorrection = false;
	}

	@Override
	protected void a(TextView label) {
		super.a(label);
		// Day labels are right-aligned.
		label.setGravity(Gravity.RIGHT);
	}
}
