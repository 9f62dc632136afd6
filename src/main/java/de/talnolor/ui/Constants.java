package de.talnolor.ui;

import android.content.Context;
import android.content.res.Resources;

import de.talnolor.android.jerusalem.R;

/**
 * Colours and display codes shared by the list screens.
 * <p>
 * The colours are ARGB values read from the app's colour resources by {@link #init(Context)},
 * which TalnolorActivity and WidgetService call at start. Until then each one holds the value its
 * resource has in res/values/values.xml.
 */
public final class Constants {

	private Constants() {
	}

	/* Text colours (resource TA_DEF). */

	/** Default colour of a TextRowView text. */
	public static int TEXT_COLOR = 0xFF000000;

	/** Default text colour of the stop rows in ConnectionDetailPage. */
	public static int TEXT_COLOR_DEFAULT = 0xFF000000;

	/** Default text colour of the departure and train run rows. */
	public static int DEFAULT_COLOR = 0xFF000000;

	/** Default text colour of the connection rows in ConnectionOverview. */
	public static int COLOR_DEFAULT = 0xFF000000;

	/** Text colour of the search-on-trip info row in ConnectionOverview. */
	public static int COLOR_SOT = 0xFF000000;

	/*
	 * Second colour of each text (resource LINESELECTFONT, the text colour of a selected row).
	 * The callers fill the arrays they hand to TextRowView.setTextSizes with these and, at the same
	 * index as in the first array, with the delay and highlight colours, so despite their names
	 * these are colours, not sizes.
	 */

	/** Default second colour of a TextRowView text. */
	public static int TEXT_SIZE = 0xFF000000;

	/** Default second colour of the stop rows in ConnectionDetailPage. */
	public static int TEXT_SIZE_DEFAULT = 0xFF000000;

	/** Default second colour of the departure rows. */
	public static int DEFAULT_SIZE = 0xFF000000;

	/** Default second colour of the train run rows. */
	public static int SECONDARY_COLOR = 0xFF000000;

	/* Real-time colours. */

	/**
	 * A delay (resource RTINFO_LATER). StringUtils.delayStyle and delayColor return it for late
	 * trains; DepartureOverview also marks a changed platform and a cancelled trip with it.
	 */
	public static int DELAY_LATE = 0xFFEF6C00;

	/**
	 * Ahead of time (resource RTINFO_INTIME, as there is no colour of its own for early trains).
	 * StringUtils.delayStyle returns it for early trains.
	 */
	public static int DELAY_EARLY = 0xFF2E7D32;

	/** A real-time platform in ConnectionDetailPage (resource RTINFO_LATER). */
	public static int TEXT_HIGHLIGHT = 0xFFEF6C00;

	/** A changed platform in TrainInfoScreen (resource RTINFO_LATER). */
	public static int HIGHLIGHT_COLOR = 0xFFEF6C00;

	/**
	 * The highlighted column of a row (resource RTINFO_LATER): the real-time column of
	 * DepartureOverview, the new-event count of the push list (Colors.HIGHLIGHT).
	 */
	public static int HIGHLIGHT = 0xFFEF6C00;

	/* Other colours. */

	/** Background of the screens (resource background_color, as ListPanel uses). */
	public static int BACKGROUND_COLOR = 0xFFFFFFFF;

	/** Text of the day rows in the connection list (resource INFOAREA_FONT). */
	public static int COLOR_DAY = 0xFF333333;

	/** Text of the day rows in the departure board (resource INFOAREA_FONT). */
	public static int HEADING = 0xFF333333;

	/** Background of a footpath row in ConnectionOverview (resource map_walk). */
	public static int COLOR_FOOTPATH = 0xFF2E7D32;

	/** Text of the placeholder row shown while a list loads (resource LINEFONT_DISABLE). */
	public static int TEXT_COLOR_HINT = 0xFF999999;

	/** Text of the title card in TrainInfoScreen (resource TITLEFONT). */
	public static int TITLE_COLOR = 0xFFFFFFFF;

	/*
	 * Line colours of the product bar in ProductSegmentRow: sections in public transport get the
	 * default, sections on their own (state 1) get the colour of their routing type 1 to 3.
	 */

	/** Public transport sections (resource TIMELINE). */
	public static int LINE_COLOR_DEFAULT = 0xFF555555;

	/** Routing type 1, also used when the type is unknown (resource map_walk). */
	public static int LINE_COLOR_TYPE1 = 0xFF2E7D32;

	/** Routing type 2 (resource map_standard). */
	public static int LINE_COLOR_TYPE2 = 0xFF1A4E8A;

	/** Routing type 3 (resource map_selected). */
	public static int LINE_COLOR_TYPE3 = 0xFFFFB300;

	/*
	 * Text colours of the departure/arrival switch in ConnectionRequestScreen, passed as text
	 * colours and as colours of the selected row: the chosen time type and the separator get
	 * STYLE_DEFAULT, the other time type STYLE_HIGHLIGHT.
	 */

	/** The chosen part (resource TA_DT_AB_ACT). */
	public static int STYLE_DEFAULT = 0xFF000000;

	/** The part not chosen (resource TA_DT_AB). */
	public static int STYLE_HIGHLIGHT = 0xFF666666;

	/**
	 * Text colours of the same switch in DepartureRequestForm (setTextColors and setBackColors
	 * there as well): the lit part, as STYLE_DEFAULT. The lit parts are the chosen time type and
	 * the separator.
	 */
	public static int ICON_ON = 0xFF000000;

	/** The part not lit, as STYLE_HIGHLIGHT. */
	public static int ICON_OFF = 0xFF666666;

	/**
	 * Text of the placeholder row of ConnectionDetailPage, as TEXT_COLOR_HINT (passed to
	 * ItemRow.setTextColor like the placeholder of ConnectionOverview).
	 */
	public static int SPACING_DEFAULT = 0xFF999999;

	/* Codes, not colours. */

	/** First of the two field options of the date and time pickers in DateTimePanel. */
	public static final int PICKER_OPTION_MAIN = 0;

	/** Second of the two field options of the date and time pickers in DateTimePanel. */
	public static final int PICKER_OPTION_ALT = 1;

	/**
	 * Text style of the info box texts, as TextStyle codes it (bits 1 bold, 2 italic, 4
	 * underlined): plain.
	 */
	public static final int INFOBOX_TEXT_STYLE = 0;

	/**
	 * Left alignment of a text column, coded as the alignText resources are (0 left, 1 right, 4
	 * centre).
	 */
	public static final int ALIGN_LEFT = 0;

	/**
	 * Mode of a row that shows a text entry (TicketProfileScreen's user name), as MIDP's
	 * TextField.ANY: plain text.
	 */
	public static final int TEXT_INPUT_MODE = 0;

	/**
	 * Marks the next connection in ConnectionOverview; setFlags(-1) clears the mark again.
	 */
	public static final int HIGHLIGHT_NEXT = 1;

	/** Marker of the "show on map" row in LocationListScreen (-1 would mean none). */
	public static final int MAP_MARKER = 1;

	/** Marker of the "search online" row in LocationListScreen (-1 would mean none). */
	public static final int ONLINE_MARKER = 2;

	/** Visibility of a row that starts hidden (ItemRow.setVisible). */
	public static final boolean FLAG_HIDDEN = false;

	/**
	 * Reads the colours from the resources of the given context.
	 *
	 * @param context the activity or the widget service
	 */
	public static void init(Context context) {
		Resources res = context.getResources();

		int text = res.getColor(R.color.TA_DEF);
		TEXT_COLOR = text;
		TEXT_COLOR_DEFAULT = text;
		DEFAULT_COLOR = text;
		COLOR_DEFAULT = text;
		COLOR_SOT = text;

		int selectedText = res.getColor(R.color.LINESELECTFONT);
		TEXT_SIZE = selectedText;
		TEXT_SIZE_DEFAULT = selectedText;
		DEFAULT_SIZE = selectedText;
		SECONDARY_COLOR = selectedText;

		int late = res.getColor(R.color.RTINFO_LATER);
		DELAY_LATE = late;
		TEXT_HIGHLIGHT = late;
		HIGHLIGHT_COLOR = late;
		HIGHLIGHT = late;
		DELAY_EARLY = res.getColor(R.color.RTINFO_INTIME);

		BACKGROUND_COLOR = res.getColor(R.color.background_color);
		COLOR_DAY = res.getColor(R.color.INFOAREA_FONT);
		HEADING = COLOR_DAY;
		COLOR_FOOTPATH = res.getColor(R.color.map_walk);
		TEXT_COLOR_HINT = res.getColor(R.color.LINEFONT_DISABLE);
		TITLE_COLOR = res.getColor(R.color.TITLEFONT);

		LINE_COLOR_DEFAULT = res.getColor(R.color.TIMELINE);
		LINE_COLOR_TYPE1 = res.getColor(R.color.map_walk);
		LINE_COLOR_TYPE2 = res.getColor(R.color.map_standard);
		LINE_COLOR_TYPE3 = res.getColor(R.color.map_selected);

		STYLE_DEFAULT = res.getColor(R.color.TA_DT_AB_ACT);
		STYLE_HIGHLIGHT = res.getColor(R.color.TA_DT_AB);
		ICON_ON = STYLE_DEFAULT;
		ICON_OFF = STYLE_HIGHLIGHT;
		SPACING_DEFAULT = TEXT_COLOR_HINT;
	}
}
