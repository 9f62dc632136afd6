/*
 * A form row holding a date that opens a calendar panel and takes the picked date back when the OK
 * choice is selected. The constructor turns optional min and max strings into day numbers that
 * bound every later setValue call. A date outside that range is ignored and the previous value
 * kept. parseDate reads day-month-year or year-month-day strings, and setValue accepts such a
 * string or a date object and shows it with its weekday.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.StringUtils;

public class DateSearchField extends ItemRow implements SelectionListener {
  private OptionPanel calendar;

  private Choice backCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.BACK, 1);

  private Choice okCommand = new Choice(Localizer.getText("CMD_OK"), Choice.OK, 0);

  /**
   * Lower bound as a day number; 0 means no lower bound.
   */
  private int minDate = 0;

  /**
   * Upper bound as a day number; 0 means no upper bound.
   */
  private int maxDate = 0;

  private BasePanel parentView;

  public DateSearchField(String title, String unset, String value, String min, String max, BasePanel parent) {
    super(title);
    setStyle("TA_DATE");
    setTag(unset);
    try {
      if ((min != null) && (min.length() != 0)) {
        // Bounds are parsed with "-" as the only separator, unlike user input in setValue.
        TalnolorDateTime mindt = parseDate(min, "-");
        minDate = Localizer.dateToDayNumber(mindt);
      }
      if ((max != null) && (max.length() != 0)) {
        TalnolorDateTime maxdt = parseDate(max, "-");
        maxDate = Localizer.dateToDayNumber(maxdt);
      }
      // A max before the min drops both bounds, leaving the field unbounded.
      if ((maxDate != 0) && (maxDate < minDate)) {
        minDate = 0;
        maxDate = 0;
      }

      // A given value is used as is only when it is empty or no minimum is set. A null value, or a
      // non-empty value with a minimum set, starts the field at the minimum day instead.
      if ((value != null) && ((value.length() == 0) || (minDate == 0))) {
        setValue(value);
      } else {
        setValue(Localizer.dayNumberToDate(minDate));
      }
    } catch (Exception e) {
      // Configuration von Min/Max Datum ist nicht nutzbar
    }
    parentView = parent;
    MultiImage img = null;
    MultiImage img2 = null;
    // Calendar icons for normal and selected state are optional; a failed load leaves the matching
    // image array null.
    try {
      img = new MultiImage("buttons", "CALENDAR");
      img2 = new MultiImage("buttons_s", "CALENDAR");

    } catch (Exception e) {}
    MultiImage[] highlightArray = null;
    if (img != null) {
      highlightArray = new MultiImage[] { img };
    }
    MultiImage[] highlightArray_s = null;
    if (img2 != null) {
      highlightArray_s = new MultiImage[] { img2 };
    }
    setImages(highlightArray, highlightArray_s, new int[]{0});
  }

  @Override
  public void open(boolean initial) {
    // A fresh calendar panel is built on each open and seeded with the field's current value.
    calendar = new OptionPanel(1, Localizer.getText("CAL_DATE"), this, okCommand, backCommand);

    TalnolorDateTime v = (TalnolorDateTime) getValue();
    calendar.setParams(v);
    calendar.setListener(this);
    calendar.addItem(backCommand);
    calendar.addItem(okCommand);
    AppHelper.showScreen((ScreenProvider) calendar);
  }

  @Override
  public void setValue(Object val) {
    // Starting from the current value means a rejected or unparseable input keeps the old date.
    // Only when there is no value yet does the field fall back to a default-constructed date.
    Object current = getValue();
    TalnolorDateTime date;
    if (val instanceof TalnolorDateTime) {
      date = (TalnolorDateTime) val;
    } else if ((val instanceof String) && (((String) val).length() > 0)) {
      try {
        // The localized separator text and "-" are passed together as the separator argument. A
        // RuntimeException, such as the one for a year below 1000, leaves date null.
        date = parseDate((String) val, Localizer.getText("INT_DATSEP") + "-");
      } catch (RuntimeException e) {
        date = null;
      }
    } else {
      date = null;
    }
    // only accept the new date if it lies within the configured range
    if (date != null) {
      // Four cases: no bounds, only a min, only a max, or both. E.g. with min 100 and max 0, day
      // number 99 is rejected and 100 accepted.
      if (((minDate == 0) && (maxDate == 0)) || ((minDate != 0) && (maxDate == 0) && (Localizer.dateToDayNumber(date) >= minDate)) || ((minDate == 0) && (maxDate != 0) && (Localizer.dateToDayNumber(date) <= maxDate)) || ((minDate != 0) && (maxDate != 0) && (Localizer.dateToDayNumber(date) >= minDate) && (Localizer.dateToDayNumber(date) <= maxDate))) {
        current = new TalnolorDateTime(date);
      }
    }
    if (current == null) {
      current = new TalnolorDateTime();
    }
    setDisplayText(Localizer.formatDateWeekday((TalnolorDateTime) current));
    super.setValue(current);
  }

  @Override
  public void onSelected(Choice choice, BasePanel panel) {
    if ((choice == backCommand) && (panel == calendar)) {
      // Back returns to the parent page without touching the value. OK does the same and then
      // applies the panel's date, and only does so when that date is non-null.
      AppHelper.pushPageDefault(getParentView(), null, 9);
    } else if ((choice == okCommand) && (panel == calendar) && (calendar.getParams() != null)) {
      AppHelper.pushPageDefault(getParentView(), null, 9);
      setValue(calendar.getParams());
    }
  }

  /**
   * Strips U+200E marks, skips leading non-digits and splits the rest. A four-character first part
   * is read as year-month-day, otherwise as day-month-year. A two-digit year gets the century of
   * the current year field prefixed; e.g. a field of 2031 gives 20, turning "07" into "2007".
   */
  public static TalnolorDateTime parseDate(String str, String separator) {

    TalnolorDateTime date = new TalnolorDateTime();
    int j = 0;
    int y = 0;
    int m = 0;
    int d = 0;
    str = str.replaceAll("\u200e", "");
    while ((!Character.isDigit(str.charAt(j))) && (j < str.length())) {
      j++;
    }

    String[] dates = StringUtils.split(str.substring(j), separator);
    if (dates[0].length() == 4) {
      y = Integer.parseInt(dates[0]);
      d = Integer.parseInt(dates[2]);
    } else {
      if (dates[2].length() == 2) {
        int year = date.getField(1);
        dates[2] = (year / 100) + dates[2];
      }
      y = Integer.parseInt(dates[2]);
      d = Integer.parseInt(dates[0]);
    }
    // Years below 1000 are rejected with a RuntimeException.
    if (y < 1000) {
      throw new RuntimeException();
    }
    // The month is passed zero-based, one less than the parsed number.
    m = Integer.parseInt(dates[1]) - 1;
    date.setField(1, y);
    date.setField(5, d);
    date.setField(2, m);
    // Returns a fresh object that carries only the millisecond value of the assembled date.
    TalnolorDateTime date_start = new TalnolorDateTime();
    date_start.setMillis(date.getMillis());
    return date_start;
  }

  protected BasePanel getParentView() {
    return parentView;
  }
}
