/*
 * Text views read a property string whose first two characters hold letter flags and whose
 * remainder sets a minimum width; the shorter createTextView overloads fill in color, rate and
 * alignment from resources and delegate to the full one, which createTextColumn calls once per
 * line. Editors and auto-complete editors share one styling sequence, progress bars take their
 * indeterminate mode from boolean resources, and createWebView wraps lines in an HTML page.
 */
package de.talnolor.android;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.StringUtils;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ItemRow;

/**
 * Static builders for app views, all on TalnolorActivity.activity, with text sizes scaled from
 * ItemRow.tag().
 */
public class ViewFactory {
	/** Returns a standard (non-editable) text view */
	public static TextView createTextView(String text, String addProps,
			boolean wrap) {
		// Rate 10 makes the text size exactly ItemRow.tag(), since the full overload multiplies by
		// rate / 10f.
		return createTextView(text, addProps, wrap, TalnolorActivity.activity
				.getResources().getColor(R.color.TA_DEF), 10);
	}

	/** Returns a standard (non-editable) text view */
	public static TextView createTextView(String text, String addProps,
			boolean wrap, int color, int rate) {
		// The fallback alignment comes from an integer resource and is used only when addProps
		// holds no R, C or L flag.
		return createTextView(text, addProps, wrap, color, rate, TalnolorActivity.activity
				.getResources().getInteger(R.alignText.DEFAULT));
	}

	/** Returns a standard (non-editable) text view */
	public static TextView createTextView(String text, String addProps,
			boolean wrap, int color, int rate, int defaultAlignment) {
		TextView view = new TextView(TalnolorActivity.activity);
		view.setHorizontallyScrolling(wrap ? false : true);
		view.setText(text);
		view.setTypeface(Typeface.DEFAULT);
		// A flag counts only when its letter first appears at index 0 or 1, so "B" and "xB" are
		// bold but "xxB" is not; an empty addProps also turns bold, while null keeps the default
		// typeface.
		if ((((addProps != null) && (addProps.length() > 0)
				&& (addProps.indexOf("B") >= 0) && (addProps.indexOf("B") < 2)) || ((addProps != null) && (addProps
				.length() == 0)))) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// Same two-character rule: "S" or "BS" adds strike-through on top of the existing paint
		// flags.
		if ((((addProps != null) && (addProps.length() > 0)
				&& (addProps.indexOf("S") >= 0) && (addProps.indexOf("S") < 2)))) {
			view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Alignment flags are tried in the order R, C, L, so "RC" right-aligns; without any,
		// defaultAlignment maps 0 to left, 1 to right and 4 to centre, and any other value leaves
		// the gravity untouched.
		if ((((addProps != null) && (addProps.length() > 0)
				&& (addProps.indexOf("R") >= 0) && (addProps.indexOf("R") < 2)))) {
			view.setGravity(Gravity.RIGHT);
		} else if ((((addProps != null) && (addProps.length() > 0)
				&& (addProps.indexOf("C") >= 0) && (addProps.indexOf("C") < 2)))) {
			view.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if ((((addProps != null) && (addProps.length() > 0)
				&& (addProps.indexOf("L") >= 0) && (addProps.indexOf("L") < 2)))) {
			view.setGravity(Gravity.LEFT);
		} else
			switch (defaultAlignment) {
			case 0:
				view.setGravity(Gravity.LEFT);
				break;
			case 1:
				view.setGravity(Gravity.RIGHT);
				break;
			case 4:
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			}

		// Clears only the vertical bits, so the horizontal gravity chosen above survives while the
		// text is centred vertically.
		view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
		// Rate is in tenths of the base size: rate 15 with a tag of 12 gives 18.
		view.setTextSize(ItemRow.tag() * rate / 10f);

		if (addProps != null) {
			// Everything after the two flag characters is a sample text, never shown, whose
			// measured width plus 4 pixels becomes the minimum width; "BRWWW" reserves the width
			// of "WWW".
			String minWidth = stripPrefix(addProps);
			if (minWidth.length() > 0) {
				view.setMinimumWidth((int) view.getPaint()
						.measureText(minWidth) + 4);
			}
		}

		view.setPadding(2, 0, 2, 0);
		// A color with zero alpha is forced opaque, so 0x336699 becomes 0xFF336699.
		view
				.setTextColor((Color.alpha(color) == 0) ? (color | 0xFF000000)
						: color);
		return view;
	}

	/** Returns a view containing multiple text lines */
	public static View createTextColumn(String[] list, String addProps,
			boolean wrap, int color, int rate, int defaultAlignment) {
		LinearLayout column = new LinearLayout(TalnolorActivity.activity);
		column.setOrientation(LinearLayout.VERTICAL);

        // A null list yields an empty column; every line gets identical properties and fills the
        // column width.
        if(list != null)
            for (String line : list)
                column.addView(createTextView(line, addProps, wrap, color, rate, defaultAlignment), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return column;
	}

	/** Strips cmd prefix from a general rnd cmd string (see createTextView) */
	private static String stripPrefix(String addProps) {
		// Strings shorter than two characters have no width part; a length of exactly 2 yields ""
		// through substring(2).
		return (addProps.length() > 1) ? addProps.substring(2) : "";
	}

	/** Returns a standard edit text view */
	public static EditText createEditText(String initial, String hint) {
		return createEditText(initial, hint, 0);
	}

	/** Returns the app's standard edit text view */
	public static EditText createEditText(String initial, String hint,
			int inputType) {
		// A maxLen of -1 leaves the editor without a length filter.
		return createEditText(initial, hint, inputType, -1);
	}

	/**
	 * Returns the app's standard edit text view; inputType 2 is numeric,
	 * 65536 is a password field
	 */
	public static EditText createEditText(String initial, String hint,
			int inputType, int maxLen) {
		EditText editor = new EditText(TalnolorActivity.activity);
		editor.setBackgroundResource(R.drawable.TA_EDIT);
		// Text and hint both use the TA_EDIT value, so hints share the entered text's colour.
		editor.setTextColor(TalnolorActivity.activity.getResources().getInteger(
				R.color.TA_EDIT));
		editor.setHintTextColor(TalnolorActivity.activity.getResources()
				.getInteger(R.color.TA_EDIT));

		editor.setHorizontallyScrolling(true);
		editor.setSingleLine();
		// Zero or negative means unlimited; a positive value replaces the filter list with a
		// single length cap.
		if (maxLen > 0) {
			InputFilter FILTER = new InputFilter.LengthFilter(maxLen);
			editor.setFilters(new InputFilter[] { FILTER });
		}

		// Only 2 selects the number keyboard; 0, 65536 and every other value get plain text input
		// with auto-complete.
		editor.setInputType((inputType == 2) ? (InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
				: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));

		// Password masking is a transformation on top of the text input class, so a password
		// editor needs exactly 65536.
		if (inputType == 65536) {
			editor.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		if (initial != null) {
			editor.setText(initial);
		}
		if (hint != null) {
			editor.setHint(hint);
		}

		editor.setTextSize(ItemRow.tag());
		editor.setTypeface(Typeface.DEFAULT);
		return editor;
	}
	
	/** Returns a standard auto complete text editor */
	public static EditText createAutoCompleteText(String initial, String hint) {
		return createAutoCompleteText(initial, hint, 0, -1);
	}

	/**
	 * Returns the app's standard auto complete text edit; inputType 65536 is
	 * a password field
	 */
	public static AutoCompleteTextView createAutoCompleteText(String initial,
			String hint, int inputType, int maxLen) {
		AutoCompleteTextView editor;
		// Below SDK 8 the delayed subclass is used, which filters only after typing pauses; newer
		// versions get the stock widget.
		if(AppHelper.getSdkVersion() < 8 )
			editor = new DelayedAutoCompleteTextView(TalnolorActivity.activity);
		else
			editor = new AutoCompleteTextView(TalnolorActivity.activity);
		
		editor.setBackgroundResource(R.drawable.TA_EDIT);
		editor.setTextColor(TalnolorActivity.activity.getResources().getInteger(
				R.color.TA_EDIT));
		// Unlike createEditText, the hint color here comes from TA_INPUT.
		editor.setHintTextColor(TalnolorActivity.activity.getResources()
				.getInteger(R.color.TA_INPUT));

		editor.setHorizontallyScrolling(true);
		editor.setSingleLine();
		if (maxLen > 0) {
			InputFilter FILTER = new InputFilter.LengthFilter(maxLen);
			editor.setFilters(new InputFilter[] { FILTER });
		}

		// The inputType argument never changes the keyboard class here; it only decides password
		// masking below.
		editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

		if (inputType == 65536) {
			editor.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		if (initial != null) {
			editor.setText(initial);
		}
		if (hint != null) {
			editor.setHint(hint);
		}

		editor.setTextSize(ItemRow.tag());
		editor.setTypeface(Typeface.DEFAULT);
		return editor;
	}

	/** Creates a button with the specified text */
	public static Button createButton(String text) {
		// Buttons, radio buttons and check boxes share the editors' base text size with no rate
		// scaling.
		Button b = new Button(TalnolorActivity.activity);
		b.setText(text);
		b.setTextSize(ItemRow.tag());
		b.setTypeface(Typeface.DEFAULT);
		return b;
	}

	/** Creates a radio button with the specified text */
	public static RadioButton createRadioButton(String text) {
		RadioButton b = new RadioButton(TalnolorActivity.activity);
		b.setText(text);
		b.setTextSize(ItemRow.tag());
		b.setTypeface(Typeface.DEFAULT);
		return b;
	}

	/** Creates a check box with the specified text */
	public static CheckBox createCheckBox(String text) {
		CheckBox cb = new CheckBox(TalnolorActivity.activity);
		cb.setText(text);
		cb.setTextSize(ItemRow.tag());
		cb.setTypeface(Typeface.DEFAULT);
		return cb;
	}

	/** Returns a horizontal style progress bar */
	public static ProgressBar createHorizontalProgressBar() {
		ProgressBar bar = new ProgressBar(TalnolorActivity.activity, null,
				android.R.attr.progressBarStyleHorizontal);
		bar.setFocusable(false);
		// Each bar style reads its own boolean resource to decide whether progress is shown as
		// indeterminate.
		bar.setIndeterminate(TalnolorActivity.activity.getResources().getBoolean(
				R.mode.progressbarHorizontalIndeterminate));
		return bar;
	}

	/** Returns a large style progress bar */
	public static ProgressBar createLargeProgressBar() {
		ProgressBar bar = new ProgressBar(TalnolorActivity.activity, null,
				android.R.attr.progressBarStyleLarge);
		bar.setFocusable(false);
		bar.setIndeterminate(TalnolorActivity.activity.getResources().getBoolean(
				R.mode.progressbarLargeIndeterminate));
		return bar;
	}

	/** Returns a small style progress bar */
	public static ProgressBar createSmallProgressBar() {
		return createProgressBar(android.R.attr.progressBarStyleSmall);
	}

	/** Returns a progress bar with the given style */
	public static ProgressBar createProgressBar(int smallStyle) {
		// Whatever style is passed, the indeterminate setting is read from the small-bar resource.
		ProgressBar bar = new ProgressBar(TalnolorActivity.activity, null, smallStyle);
		bar.setFocusable(false);
		bar.setIndeterminate(TalnolorActivity.activity.getResources().getBoolean(
				R.mode.progressbarSmallIndeterminate));
		return bar;

	}

	/** Wraps the given rnd string (may contain <html>...</html> tags) */
	public static WebView createWebView(String title, String[] lines, int color) {
		WebView view = new WebView(TalnolorActivity.activity);
		// The zero value is fully transparent, letting the parent background show through the
		// page.
		view.setBackgroundColor(0x0000000);
		// The title and each line are inserted as given, so they can carry their own HTML; the
		// font size uses ItemRow.tag() as a pixel value.
		String message = "<html><head><title>" + title + "</title></head>"
				+ "<body style='margin:2;" + "font-size:" + ItemRow.tag()
				+ "px;" + "color:" + StringUtils.toHexColor(color) + ";" + "'>";

		if (lines != null && lines.length == 1) {
			message += "<p>" + lines[0] + "</p>";
		} else {
			// Both branches wrap each line in its own paragraph; a null or empty array leaves the
			// body empty.
			for (int i = 0; lines != null && i < lines.length; i++) {
				message += "<p>" + lines[i] + "</p>";
			}
		}

		message += "</body></html>";

		// The page is loaded from the built string as UTF-8 HTML with no base URL.
		view.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
		return view;
	}
}
