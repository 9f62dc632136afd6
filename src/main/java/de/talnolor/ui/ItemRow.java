/*
 * ItemRow models one row of a content screen: labels shown as columns, optional subtitles, icons
 * at the start, at the end or between columns, sub-rows stacked beneath it and side rows placed
 * beside it. Setters store state and mostly post a task through runOnUiThread so the views are
 * refreshed on the UI thread. createView builds the LinearLayout tree, and rebuildLayout refills
 * it from the stored state through refresh (start icons), updateSection (end icons), updateView
 * (labels and middle icons) and updateSubtitleView. attach must follow createView, because it
 * wires itemContainer to the ContentScreen's listeners. Taps that end on the end icon are tracked
 * in onTouch and read back through getCommand.
 */
package de.talnolor.ui;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.TextStyle;

import java.util.Arrays;
import java.util.Vector;

/**
 * <p>
 * Eine Zeile in einem ContentScreen mit potentiell mehreren Textzeilen, Icons
 * und Unterzeilen.
 * </p>
 * 
 */

public class ItemRow implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Shared default text style, created once when the class loads.
	 */
	public static TextStyle defaultStyle = TextStyle.createDefault();

	/**
	 * Main label, taken from the first label in the constructor; setLabels fills it only while it
	 * is still null, so later label changes keep it and only setTitle replaces it.
	 */
	private String title;
	/**
	 * Column texts; updateView creates one TextView per entry.
	 */
	private String[] labels;
	/**
	 * Fallback text color for columns without their own entry in textColors, and for the subtitle;
	 * derived from colorRes.
	 */
	private int textTint;
	/**
	 * Per-column text colors; an entry beyond the last label colors the subtitle.
	 */
	private int[] textColors;
	/**
	 * Per-column alignment strings; updateView only checks whether they contain "L" or "R".
	 */
	private String[] alignments;

	/**
	 * Used in place of icons while useAltIcons is set and this is non-null, with the same indexes
	 * and the same iconPositions.
	 */
	private MultiImage[] altIcons;
	/**
	 * Parallel to iconPositions: position 0 puts an icon in the start box, Integer.MAX_VALUE in
	 * the end box, and any other value is an insert index among the columns in textContainer.
	 */
	private MultiImage[] icons;

	protected LinearLayout rowLayout = null;
	protected LinearLayout itemContainer = null;
	protected LinearLayout rowContainer = null;
	protected LinearLayout wrapper = null;
	protected LinearLayout textContainer = null;
	/**
	 * When true the text container and subtitle are stacked vertically in rebuildLayout, otherwise
	 * placed side by side.
	 */
	private boolean vertical = TalnolorActivity.activity.getResources()
			.getBoolean(R.alignVertical.DEFAULT);
	/**
	 * Text size in sp passed to ViewFactory; 10, or 9 after setTextSizeSmall(true).
	 */
	private int textSizeSp = 10;
	/**
	 * When set, rebuildLayout shows a WebView instead of text columns, and isSelectable returns
	 * false.
	 */
	private boolean webMode;
	boolean clickable = true;
	protected ImageView highlightBar = null;
	/**
	 * Read once at construction; it swaps the start and end boxes, reverses column order and turns
	 * "L" alignments into "R".
	 */
	protected boolean isRtl = Localizer.isRtl();
	ProgressBar progressBar;

	/**
	 * Holds start icons plus any views a subclass adds in onBuildViews.
	 */
	protected LinearLayout startBox = null;
	/**
	 * Holds the end icons; onTouch measures taps against it.
	 */
	protected LinearLayout endBox = null;

	/**
	 * Controls whether highlightBar is shown.
	 */
	boolean marked;

	String[] subtitles;
	/**
	 * When non-null, createView stacks this row and each sub-row's view in a vertical
	 * itemContainer.
	 */
	private ItemRow[] subRows;
	/**
	 * Rows laid out horizontally next to itemContainer; clicks on their layouts map by index to
	 * sideChoices.
	 */
	protected ItemRow[] sideRows;
	protected Choice[] sideChoices;
	private boolean fillWidth = TalnolorActivity.activity.getResources()
			.getBoolean(R.fillContent.DEFAULT);
	/**
	 * Gravity of rowLayout and itemContainer, read when createView builds them.
	 */
	protected boolean leftAligned = TalnolorActivity.activity.getResources()
			.getBoolean(R.gravityLeft.DEFAULT);
	/**
	 * Text alignment code passed to ViewFactory; the constructor turns 0 into 1 for RTL.
	 */
	private int textAlign = TalnolorActivity.activity.getResources()
			.getInteger(R.alignText.DEFAULT);

	/**
	 * Keeps the row and its side rows enabled in attach even while the screen is busy.
	 */
	private boolean forceEnabled;
	/**
	 * Selection mode returned by getTag; "no select" makes isSelectable false.
	 */
	private String selectionMode;
	private boolean multiLine;

	protected Object data;
	/**
	 * When set, the row tracks touches itself so a tap ending on the end icon yields this choice
	 * through getCommand.
	 */
	private Choice choice;
	private ContentScreen screen;
	/**
	 * Set on ACTION_DOWN; cleared when the release misses the end icon, by a long click, or when
	 * getCommand consumes it.
	 */
	private boolean pressed;
	private SelectionListener selectionListener;
	/**
	 * Chooses weight-1 layout params for every wrapper child when true; otherwise side rows wrap
	 * their content and itemContainer takes the rest.
	 */
	protected boolean mirror;
	/**
	 * When true, itemContainer is added to the wrapper before the side rows, otherwise after them.
	 */
	protected boolean sideFirst = true;

	/**
	 * Layout category last applied through applyLayout and returned by getStyle.
	 */
	public String tag = "default";
	/**
	 * When set, rebuildLayout loads this URL in the WebView instead of rendering the labels.
	 */
	protected String webUrl;

	protected int backgroundRes;
	private int colorRes;
	/**
	 * Arrow drawable for indicatorView; a non-zero value makes the arrow visible.
	 */
	int indicatorRes;

	private int badge;

	protected View subtitleView = null;
	protected int itemId = 0;
	private boolean useAltIcons;

	/**
	 * Font size shared by all rows, in dp (dimension pixels divided by screen density); recomputed
	 * by loadFontSize on each construction.
	 */
	private static float fontSize;

	/**
	 * Stored font size index: 0 small, 1 medium, 2 large.
	 */
	private static int fontSizeIndex;

	private int[] iconPositions;
	/**
	 * Created once and kept across rebuilds, so a rebuild re-adds the same WebView instead of
	 * loading it again.
	 */
	protected WebView webView = null;

	// The row's view, hidden with GONE by SectionVisibilityTask while titleVisible is false.
	View titleView = null;
	boolean titleVisible = true;

	/**
	 * When false, createView hides indicatorView regardless of the arrow resource.
	 */
	private boolean drawBottomLine = true;
	private int sideDividerRes;
	/**
	 * A non-zero color is applied to rowContainer after backgroundRes on the next rebuild.
	 */
	private int backgroundColor;
	/**
	 * Pressed or selected colors per column, turned into a ColorStateList in updateView.
	 */
	private int[] backColors;
	/**
	 * Style bits per column, applied on the next updateView.
	 */
	private int[] textStyles;

	// Html details of the row (screens show them in a dialog, ContentScreen as the detail row on
	// selection), and the detail row built from them.
	private String html;
	private ItemRow detailItem;

	/**
	 * A single label with a subtitle; a null label leaves labels null, so no text columns are
	 * built.
	 */
	public ItemRow(String label, String subTitle) {
		this(null, null, label != null ? new String[] { label, } : null,
				subTitle, null);
	}

	/**
	 * A single start icon with one label and no subtitle.
	 */
	public ItemRow(MultiImage icon, String label) {
		this(new MultiImage[] { icon }, null,
				label != null ? new String[] { label, } : null, null, null);
	}

	/**
	 * Like the single-icon form, with an alternate icon used while the row is focused.
	 */
	public ItemRow(MultiImage icon, MultiImage altIcon, String label) {
		this(new MultiImage[] { icon }, altIcon != null ? new MultiImage[] { altIcon }
				: null, label != null ? new String[] { label, } : null, null, null);
	}

	public ItemRow(String label, String subTitle, String alignment) {
		this(null, null, label != null ? new String[] { label, } : null,
				subTitle, new String[] { alignment });
	}

	/**
	 * Several icons, all placed in the start box, with per-column labels and alignments.
	 */
	public ItemRow(MultiImage icons[], String labels[], String alignments[]) {
		this(icons, null, labels, null, alignments);
	}

	public ItemRow(MultiImage icon, String label, String subTitle) {
		this(new MultiImage[] { icon, }, null, label != null ? new String[] { label }
				: null, subTitle, null);
	}

	/**
	 * Zeile mit einem String definieren.
	 */

	public ItemRow(String label) {
		this(null, null, label != null ? new String[] { label } : null, null,
				null);
	}

	/**
	 * Mehrspaltige Initialisierung.
	 */

	public ItemRow(MultiImage[] iconsIn, MultiImage[] iconsNaight,
			String labelsIn[], String subTitle, String alignments[]) {
		// The first label becomes the title; an empty labelsIn array throws here.
		title = labelsIn == null ? null : labelsIn[0];
		labels = labelsIn;

		storeAlignments(alignments);
		// Example: in RTL a default alignment code of 0 (left) becomes 1 (right); other codes are
		// kept.
		textAlign = (isRtl && textAlign == 0) ? 1 : textAlign;

		String[] subTitles = subTitle != null ? new String[] { subTitle, }
				: null;
		subtitles = subTitles;

		// The icons field is still empty here, so this simply stores iconsIn at position 0; the
		// posted refresh may run before any view exists.
		setStartIcons(iconsIn);
		// Set after setStartIcons, so alternate icons pair with the start icons by index.
		altIcons = iconsNaight;
		// Updates the static font size shared by every row.
		loadFontSize();

		textTint = 0;
		pressed = false;

		setStyle("TA_DEF");
		// setStyle stored "TA_DEF" in tag. This overwrites it, so setTag still
		// treats the row as "default".
		tag = "default";

		// Read after setStyle, so the tint follows whatever colorRes holds once the layout
		// is applied.
		textTint = TalnolorActivity.activity.getResources().getColor(colorRes);
	}

	/**
	 * Ermittle neue Schriftgroesse.
	 */

	private void loadFontSize() {
		// getDimension returns pixels; dividing by density gives dp, e.g. 32 px at density 2.0
		// gives 16.
		float density = TalnolorActivity.activity.getResources()
				.getDisplayMetrics().density;
		// Medium is the default when nothing is stored.
		fontSizeIndex = 1;
		RecordStoreCache store = RecordStoreCache.open("Font");
		String val = store.getString("size");
		if (val != null) {
			// A stored value that is not a number makes parseInt throw NumberFormatException.
			fontSizeIndex = Integer.parseInt(val);
		} else {
			// Writes "1" so later loads find a stored value.
			innerLayout(1);
		}
		// Any index other than 0 and 2 falls through to medium.
		switch (fontSizeIndex) {
		case 0: // this is now small
			fontSize = TalnolorActivity.activity.getResources()
					.getDimension(R.dimen.small) / density;
			break;

		case 2: // this is now large
			fontSize = TalnolorActivity.activity.getResources()
					.getDimension(R.dimen.large) / density;
			break;

		case 1: // this is now medium
		default:
			fontSize = TalnolorActivity.activity.getResources()
					.getDimension(R.dimen.medium) / density;
			break;
		}
	}

	/**
	 * Replaces only the start icons; null removes them and keeps end and middle icons.
	 */
	public void setIcon(MultiImage icon) {
		if (icon == null) {
			setStartIcons((MultiImage[]) null);
		} else {
			setStartIcons(new MultiImage[] { icon });
		}
	}

	/**
	 * Does nothing here; open forwards to it, so subclasses that override it receive the open
	 * action.
	 */
	public void setSelected(boolean didSelect) {
	}

	/**
	 * Zu den linksseitigen Icons hinzufuegen.
	 */

	public void setStartIcons(MultiImage[] iconsIn) {
		// Rebuilds the icon list: copies the current icons with their positions, drops the start
		// icons (position 0) and inserts the new ones first. Example: [A at 0, B at MAX_VALUE]
		// with [C, D] gives [C at 0, D at 0, B at MAX_VALUE]; middle icons are kept.
		Vector<MultiImage> iconVec = new Vector<MultiImage>();
		Vector<Integer> posVec = new Vector<Integer>();

		// Relies on iconPositions having an entry for every element of icons.
		if (icons != null && icons.length > 0) {
			for (int i = 0; i < icons.length; i++) {
				iconVec.addElement(icons[i]);
				posVec.addElement(new Integer(iconPositions[i]));
			}
		}
		int index = 0;
		// index only advances when nothing is removed, because removal shifts the next element
		// into the same slot.
		while (index < iconVec.size()) {
			if (((Integer) posVec.elementAt(index)).intValue() == 0) {
				iconVec.removeElementAt(index);
				posVec.removeElementAt(index);
			} else {
				index++;
			}
		}

		/** Einfuegen am Anfang. */
		if (iconsIn != null) {
			for (int i = 0; i < iconsIn.length; i++) {
				// Inserting at i keeps the new icons in their given order ahead of the old ones.
				iconVec.insertElementAt(iconsIn[i], i);
				posVec.insertElementAt(new Integer(0), i);
			}
		}

		// An empty result nulls both arrays, so the null checks in refresh, updateSection and
		// updateView skip icon drawing.
		if (iconVec.size() == 0) {
			icons = null;
			iconPositions = null;
		} else {
			icons = new MultiImage[iconVec.size()];
			iconVec.copyInto(icons);
			iconPositions = new int[iconVec.size()];
			for (int i = 0; i < iconPositions.length; i++) {
				iconPositions[i] = ((Integer) posVec.elementAt(i)).intValue();
			}
		}

		TalnolorActivity.activity.runOnUiThread(new SectionRefreshTask(this));
	}

	/**
	 * Replaces only the end icons; null removes them.
	 */
	public void setRightImage(MultiImage icon) {
		if (icon == null) {
			setEndIcons((MultiImage[]) null);
		} else {
			setEndIcons(new MultiImage[] { icon });
		}
	}

	/**
	 * Zu den rechtsseitigen Icons hinzufuegen.
	 */

	public void setEndIcons(MultiImage[] iconsIn) {
		// Same rebuild as setStartIcons, but drops the end icons (Integer.MAX_VALUE) and appends
		// the new ones last. Example: [A at 0, B at MAX_VALUE] with [C] gives [A at 0, C at
		// MAX_VALUE].
		Vector<MultiImage> iconVec = new Vector<MultiImage>();
		Vector<Integer> posVec = new Vector<Integer>();

		if (icons != null && icons.length > 0) {
			for (int i = 0; i < icons.length; i++) {
				iconVec.addElement(icons[i]);
				posVec.addElement(new Integer(iconPositions[i]));
			}
		}
		int index = 0;
		while (index < iconVec.size()) {
			if (((Integer) posVec.elementAt(index)).intValue() == Integer.MAX_VALUE) {
				iconVec.removeElementAt(index);
				posVec.removeElementAt(index);
			} else {
				index++;
			}
		}

		/** Hinzu bei nicht NULL. */
		if (iconsIn != null) {
			for (int i = 0; i < iconsIn.length; i++) {
				iconVec.addElement(iconsIn[i]);
				posVec.addElement(new Integer(Integer.MAX_VALUE));
			}
		}

		if (iconVec.size() == 0) {
			icons = null;
			iconPositions = null;
		} else {
			icons = new MultiImage[iconVec.size()];
			iconVec.copyInto(icons);
			iconPositions = new int[iconVec.size()];
			for (int i = 0; i < iconPositions.length; i++) {
				iconPositions[i] = ((Integer) posVec.elementAt(i)).intValue();
			}
		}

		// Views are updated directly here rather than through a posted task; both calls return
		// early until createView has built textContainer and endBox.
		updateView();
		updateSection();
	}

	/**
	 * Alle Icons setzen.
	 */

	public void setImages(MultiImage[] iconsIn, MultiImage[] altIconsIn,
			int[] positions) {
		// Replaces all three arrays as given; positions needs an entry for every icon, and
		// altIconsIn is indexed like iconsIn.
		icons = iconsIn;
		altIcons = altIconsIn;
		iconPositions = positions;

		TalnolorActivity.activity.runOnUiThread(new SectionFullRefreshTask(this));
	}

	/** Anpassen des hauptlabels. */

	public void setLabel(String labelIn) {
		setLabels(new String[] { labelIn });
	}

	/**
	 * Spalten anpassen. Subclasses that override this to update their views get it only once
	 * those exist; setLabel stores the labels without it.
	 */
	public void setValues(String[] labelsIn) {
		setLabels(labelsIn);
	}

	private void setLabels(String[] labelsIn) {
		// Arrays.equals compares contents, so unchanged labels post nothing. While title is null,
		// a null or empty labelsIn throws on the title lookup.
		if (labels == null || !Arrays.equals(labels, labelsIn)) {
			labels = labelsIn;
			if (title == null) {
				title = labelsIn[0];
			}
			TalnolorActivity.activity.runOnUiThread(new SectionRedrawTask(this));
		}
	}

	/**
	 * Zeigt einen Wert als zweite Spalte hinter dem Titel.
	 */

	public void setDisplayText(String text) {
		// Replaces all columns with two: the title, then the given text; with no title the first
		// column is null.
		labels = new String[] { title, text };
		TalnolorActivity.activity.runOnUiThread(new SectionRedrawTask(this));
	}

	/**
	 * Anpassen eines weiteren labels.
	 */

	public void setSubtitle(String textIn) {
		// Posts an update only when no non-empty subtitle is stored or the text differs; setting
		// the same non-empty text again does nothing. A null text clears the subtitles.
		if (subtitles == null
				|| subtitles.length == 0
				|| subtitles[0].length() == 0
				|| (subtitles[0] != null && !subtitles[0].equals(textIn))) {
			subtitles = textIn != null ? new String[] { textIn } : null;
			TalnolorActivity.activity.runOnUiThread(new TextFieldUpdateTask(this));
		}
	}

	public void setSubtitles(String[] texts) {
		// Stores the array as given and always posts an update.
		subtitles = texts == null ? null : texts;
		TalnolorActivity.activity
				.runOnUiThread(new MultiTextUpdateTask(this));
	}

	public static void setCaption(boolean state) {
	}

	public void onFirstTap(int pos) {
	}

	public void onSecondTap(int pos) {
	}

	public void onThirdTap(int pos) {
	}

	public String getSubtitle() {
		// Only the first subtitle; with none stored this returns null.
		return subtitles != null ? subtitles[0] : null;
	}

	/** Html-Text, der beim Oeffnen der Zeile gezeigt wird. */

	public void setHtml(String text) {
		html = text;
		// Dropping the cached detail row makes getDetailItem build it again from the new text.
		detailItem = null;
	}

	public String getText() {
		return html;
	}

	/**
	 * Zeile mit dem Html-Text (als WebView), oder null ohne Text.
	 */

	public ItemRow getDetailItem() {
		// Built once per html text: the html becomes the only label, and web mode makes
		// rebuildLayout render it through ViewFactory as a WebView and makes the row unselectable.
		if (detailItem == null && html != null) {
			detailItem = new ItemRow(html);
			detailItem.setWebMode(true);
		}
		return detailItem;
	}

	public void setTitle(String titleIn) {
		title = titleIn;
	}

	/** Hauptlabel. */

	public String getTitle() {
		return title;
	}

	public String getTag() {
		// Returns the selection mode, not the style held in the tag field.
		return selectionMode;
	}

	public void setTag(String mode) {
		selectionMode = mode;
		// "no select" clears the background and arrow only while the style is still "default";
		// mode must not be null.
		if (mode.equals("no select")) {
			if (tag.equals("default")) {
				backgroundRes = 0;
				indicatorRes = 0;
			}
		}
	}

	/** Zu mehrzeiliger Darstellung. */

	public void setMultiLine(boolean value) {
		// Read by updateView: multi-line text is used when this is set or there is a single label.
		multiLine = value;
	}

	/**
	 * Alignment.
	 */

	public void setAlignments(String[] as) {
		storeAlignments(as);
		// Posts a relayout task so the new alignments reach the views.
		TalnolorActivity.activity.runOnUiThread(new SectionRelayoutTask(this));
	}

	private void storeAlignments(String[] as) {
		alignments = as;
	}

	public String[] getAlignments() {
		return alignments;
	}

	/**
	 * Alignment je Spalte als alignText-Code (0 links, 1 rechts, 4 zentriert).
	 */

	public void setAlignments(int[] codes) {
		// Example: codes {0, 4, 7} give {" L", " C", "  "}; an unknown code gives blanks, which
		// contain neither "L" nor "R".
		String[] as = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			as[i] = codes[i] == 0 ? " L" : codes[i] == 1 ? " R" : codes[i] == 4 ? " C" : "  ";
		}
		setAlignments(as);
	}

	public String getAlignment() {
		return alignments != null && alignments.length > 0 ? alignments[0] : null;
	}

	/**
	 * Statische Methoden der Fontgrueessen.
	 */

	public static void initLayout() {
	}

	/**
	 * Grueessen bestimmen.
	 */

	public void setFillWidth(boolean fill) {
		// Read when rebuildLayout chooses FILL_PARENT or WRAP_CONTENT widths, so it only affects
		// later builds.
		fillWidth = fill;
	}

	public void setFillContent(int fillID) {
		// The argument is a boolean resource id, not the value itself.
		boolean fill = TalnolorActivity.activity.getResources()
				.getBoolean(fillID);
		if (fill != fillWidth) {
			fillWidth = fill;
		}
	}

	public boolean isFullWidth() {
		return fillWidth;
	}

	/** Set style. */

	public void setLeftAligned(boolean leftIn) {
		leftAligned = leftIn;
	}

	public void setGravityLeft(int leftID) {
		// Read by createView, so it applies to views built afterwards.
		boolean left = TalnolorActivity.activity.getResources()
				.getBoolean(leftID);
		if (left != leftAligned) {
			leftAligned = left;
		}
	}

	public boolean isLeftAligned() {
		return leftAligned;
	}

	/** Vertikale Anordnung. */

	public void setAlignVertical(int vertID) {
		// The argument is a boolean resource id; rebuildLayout reads the result.
		boolean vert = TalnolorActivity.activity.getResources()
				.getBoolean(vertID);
		if (vert != vertical) {
			vertical = vert;
		}
	}

	public void setVertical(boolean value) {
		vertical = value;
	}

	public boolean isVertical() {
		return vertical;
	}

	/** Texte. */

	public void setAlignText(int align) {
		// The argument is an integer resource id; unlike the constructor, no RTL adjustment is
		// made here.
		textAlign = TalnolorActivity.activity.getResources()
				.getInteger(align);
	}

	public int getTextAlign() {
		return textAlign;
	}

	public static void innerLayout(int size) {
		// Persists the index; fontSize changes only when the next row's constructor runs
		// loadFontSize.
		RecordStoreCache.open("Font").put("size", String.valueOf(size));
	}

	public static int leftAligned() {
		// Returns the stored font size index (0, 1 or 2), not the alignment flag.
		return fontSizeIndex;
	}

	/**
	 * Gibt die Schriftgröße zurück
	 * 
	 * @return Schriftgröße
	 */
	public static float tag() {
		// Returns the shared font size in dp computed by loadFontSize.
		return fontSize;
	}

	/** Setzen einer zuvor markierten Zeie. */

	public void setMarkedByIndex(int index) {
		// Only -1 versus any other index matters; a task is posted only when the marked state
		// changes.
		boolean willMark = index != -1;
		if (willMark != marked) {
			marked = willMark;
			TalnolorActivity.activity.runOnUiThread(new SectionIconTask(this));
		}
	}

	public void setMarked(boolean mark) {
		setMarkedByIndex(mark ? 0 : -1);
	}

	/**
	 * Ist Item markiert?
	 */

	public boolean isMarkerVisible() {
		return marked;
	}

	public void setTextColors(int[] colors) {
		textColors = colors;
	}

	public int[] getTextColors() {
		return textColors;
	}

	/** Eine Textfarbe fuer alle Spalten. */

	public void setTextColor(int color) {
		// One entry per label, or one with no labels. Example: with 3 labels the array has 3
		// colors, so updateSubtitleView finds no extra entry and the subtitle keeps textTint; with
		// no labels the single color also colors the subtitle.
		int[] colors = new int[labels != null ? labels.length : 1];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = color;
		}
		setTextColors(colors);
	}

	/** Textfarben je Spalte, solange die Zeile gedrueckt oder gewaehlt ist. */

	public void setBackColors(int[] colors) {
		// Posts a redraw so updateView rebuilds the columns with the new state colors.
		backColors = colors;
		TalnolorActivity.activity.runOnUiThread(new SectionRedrawTask(this));
	}

	/** Textstil je Spalte wie TextStyle (Bits 1 fett, 2 kursiv, 4 unterstrichen). */

	public void setTextStyles(int[] styles) {
		// Not posted; takes effect on the next updateView.
		textStyles = styles;
	}

	public void setBackgroundColor(int color) {
		// Applied on the next rebuildLayout.
		backgroundColor = color;
	}

	public void onColorsChanged(int[] textColors) {
	}

	public void setValue(Object datIn) {
		data = datIn;
	}

	public Object getValue() {
		return data;
	}

	public String[] getValues() {
		return labels;
	}

	public void setSubtitleView(View v) {
		subtitleView = v;
	}

	public void setItemContainer(LinearLayout layout) {
		itemContainer = layout;
	}

	/** Layout. */

	public LinearLayout getLayout() {
		// The clickable container: the same object as rowContainer when there are no sub-rows.
		return itemContainer;
	}

	public void setRowLayout(LinearLayout rl) {
		rowLayout = rl;
	}

	public LinearLayout createView(int id) {
		return createView(id, false);
	}

	/**
	 * Erstelle Zeile.
	 */

	public LinearLayout createView(int id, boolean inSubRow) {
		// itemId is kept so getPreferredWidth can rebuild with the same id.
		rowLayout = null;
		itemId = id;

		// With sub-rows, itemContainer is a separate vertical container that will hold this row's
		// rowContainer and the sub-rows; otherwise both names refer to one view.
		if (subRows != null) {
			rowContainer = new LinearLayout(TalnolorActivity.activity);
			rowContainer.setGravity(Gravity.CENTER_VERTICAL);
			rowContainer.setId(id);

			itemContainer = new LinearLayout(TalnolorActivity.activity);
			itemContainer.setOrientation(LinearLayout.VERTICAL);
			itemContainer.setGravity(leftAligned ? Gravity.LEFT : Gravity.RIGHT);
			itemContainer.setId(id);
		} else {
			rowContainer = new LinearLayout(TalnolorActivity.activity);
			rowContainer.setGravity(Gravity.CENTER_VERTICAL);
			rowContainer.setId(id);
			itemContainer = rowContainer;
		}

		// Start and end boxes are new on each call, so views from an earlier build are dropped.
		startBox = new LinearLayout(TalnolorActivity.activity);
		startBox.setGravity(Gravity.CENTER);

		endBox = new LinearLayout(TalnolorActivity.activity);
		endBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// onClick recognizes the end box by identity.
		endBox.setId(id);

		rowLayout = new LinearLayout(TalnolorActivity.activity);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(leftAligned ? Gravity.LEFT : Gravity.RIGHT);
		rowLayout.setId(id);

		// Sub-rows copy pressed and selected state from their parent, so they highlight together
		// with the main row.
		if (inSubRow) {
			itemContainer.setDuplicateParentStateEnabled(true);
			rowLayout.setDuplicateParentStateEnabled(true);
		}

		// Replaces any view set through setIndicatorView.
		indicatorView = new ImageView(TalnolorActivity.activity);
		indicatorView.setBackgroundResource(getArrowResource());
		if (isArrowVisible()) {
			indicatorView.setVisibility(View.VISIBLE);
		} else {
			indicatorView.setVisibility(View.GONE);
		}
		// Without a bottom line the indicator stays hidden even when an arrow is set.
		if (!drawBottomLine) {
			indicatorView.setVisibility(View.GONE);
		}

		// Highlighter
		highlightBar = new ImageView(TalnolorActivity.activity);
		highlightBar.setBackgroundResource(R.drawable.linered);
		if (isMarkerVisible()) {
			highlightBar.setVisibility(View.VISIBLE);
		} else {
			highlightBar.setVisibility(View.GONE);
		}

		// Erzeugen der Steuerelemente
		rebuildLayout();

		// The outer column: highlight bar, content, indicator.
		return rowLayout;
	}

	/**
	 * Aktualisiere Ansicht.
	 */

	@SuppressWarnings("deprecation")
	protected void rebuildLayout() {
		// Nothing to rebuild until createView has run.
		if (rowLayout == null) {
			return;
		}
		// Every container is emptied first because Android refuses to add a view that still has a
		// parent; wrapper is cleared because itemContainer may be its child.
		rowLayout.removeAllViews();

		if (wrapper != null) {
			wrapper.removeAllViews();
		}
		itemContainer.removeAllViews();
		rowContainer.removeAllViews();

		// refresh fills the start box; updateSection fills the end box and re-installs the touch
		// listener when a choice is set.
		refresh();
		updateSection();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// In RTL the end box is added first and the start box last, swapping their places in the
		// row.
		rowContainer.addView(isRtl ? endBox : startBox, lp);

		boolean needCenterBox = true;
		// The WebView is created only once; its text color is the first entry of textColors, or
		// textTint.
		if (webMode) {
			if (webView == null) {
				int[] textColor = getTextColors();
				if (webUrl != null) {
					webView = new WebView(TalnolorActivity.activity);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new ItemWebViewClient(this));
					webView.loadUrl(webUrl);
				} else {
					webView = ViewFactory
							.createWebView(String.valueOf(0), labels,
									(textColor != null && textColor.length > 0) ? textColor[0]
											: textTint);
				}
				webView.setVerticalScrollBarEnabled(false);
			}
            // Weight 1 lets the WebView take the width left between the two boxes.
            lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			rowContainer.addView(webView, lp);
		} else {
			// Container for the text columns and the subtitle, stacked or side by side according
			// to vertical.
			LinearLayout l = new LinearLayout(TalnolorActivity.activity);
			l.setOrientation(vertical ? LinearLayout.VERTICAL
					: LinearLayout.HORIZONTAL);
			l.setGravity(Gravity.CENTER_VERTICAL);

			needCenterBox = false;
			// With labels, a new textContainer is filled by updateView; with only subtitles just
			// the subtitle is shown; with neither, no center box is added and the row holds only
			// the two icon boxes.
			if (labels != null) {
				textContainer = new LinearLayout(TalnolorActivity.activity);
				textContainer.setGravity(Gravity.CENTER_VERTICAL);

				updateView();
				l.addView(textContainer);
				updateSubtitleView();
				l.addView(subtitleView);
				needCenterBox = true;
			} else if (subtitles != null) {
				updateSubtitleView();
				l.addView(subtitleView);
				needCenterBox = true;
			}

			if (needCenterBox) {
				// Width 0 with weight 1 gives the center box all space left between the boxes.
				lp = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.FILL_PARENT, 1f);
				rowContainer.addView(l, lp);
			}
		}

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		rowContainer.addView(isRtl ? startBox : endBox, lp);

		// The main row is inserted at index 0 of itemContainer, above the sub-rows, each built
		// with id 0 and inSubRow true.
		if (subRows != null) {
			rowContainer.setDuplicateParentStateEnabled(true);

			lp = new LinearLayout.LayoutParams(
					isFullWidth() ? LinearLayout.LayoutParams.FILL_PARENT
							: LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			itemContainer.addView(rowContainer, 0, lp);

			// If no sub-row has its own background, backgroundRes covers the main row and all
			// sub-rows through itemContainer; otherwise it covers only rowContainer so sub-row
			// backgrounds stay visible.
			boolean allHaveNoBackground = true;
			for (int i = 0; i < subRows.length; i++) {
				LinearLayout subLayout = subRows[i].createView(0, true);
				if (subRows[i].getBackgroundResource() != 0) {
					allHaveNoBackground = false;
				}

				lp = new LinearLayout.LayoutParams(
						isFullWidth() ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				itemContainer.addView(subLayout, lp);
			}

			if (allHaveNoBackground) {
				if (backgroundRes != 0) {
					itemContainer.setBackgroundResource(backgroundRes);
				}
			} else {
				if (backgroundRes != 0) {
					rowContainer.setBackgroundResource(backgroundRes);
				}
			}
		} else {
			if (backgroundRes != 0) {
				rowContainer.setBackgroundResource(backgroundRes);
			}
		}
		// A background colour covers the resource of the style.
		if (backgroundColor != 0) {
			rowContainer.setBackgroundColor(backgroundColor);
		}

		// Without side rows the content is itemContainer itself.
		wrapper = itemContainer;
		if (sideRows != null) {
			wrapper = new LinearLayout(TalnolorActivity.activity);
			wrapper.setOrientation(LinearLayout.HORIZONTAL);
			wrapper.setBaselineAligned(false);
			// In mirror mode every child of the wrapper gets weight 1.
			if (mirror) {
				if (sideFirst) {
					wrapper.addView(itemContainer,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT, 1f));
				}

				for (int i = 0; i < sideRows.length; i++) {
					wrapper.addView(sideRows[i].createView(0),
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT, 1f));
				}

				if (!sideFirst) {
					wrapper.addView(itemContainer,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT, 1f));
				}
			} else {
				// Otherwise itemContainer takes the remaining width and each side row wraps its
				// content.
				if (sideFirst) {
					wrapper.addView(itemContainer,
							new LinearLayout.LayoutParams(0,
									LinearLayout.LayoutParams.FILL_PARENT, 1f));
				}

				for (int i = 0; i < sideRows.length; i++) {
					wrapper.addView(sideRows[i].createView(0),
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.FILL_PARENT, 0f));
				}

				if (!sideFirst) {
					wrapper.addView(itemContainer,
							new LinearLayout.LayoutParams(0,
									LinearLayout.LayoutParams.FILL_PARENT, 1f));
				}
			}
		}

		// Index 0 puts the highlight bar above the content.
		rowLayout
				.addView(
						highlightBar,
						0,
						new LinearLayout.LayoutParams(
								isFullWidth() ? LinearLayout.LayoutParams.FILL_PARENT
										: LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
		rowLayout.addView(
				wrapper,
				new LinearLayout.LayoutParams(
						isFullWidth() ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		rowLayout.addView(indicatorView,

		new LinearLayout.LayoutParams(
				isFullWidth() ? LinearLayout.LayoutParams.FILL_PARENT
						: LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void updateView() {
		// textContainer exists only after rebuildLayout found labels, so labels is non-null past this
		// check.
		if (textContainer == null) {
			return;
		}
		int iconCount = 0;

		// While focused, alternate icons replace the normal ones when present.
		MultiImage[] icons2 = icons;
		if (useAltIcons && altIcons != null) {
			icons2 = altIcons;
		}

		textContainer.removeAllViews();
		int[] textColors = getTextColors();

		// Multi-line text for a single label or when multiLine is set.
		boolean lineMode = multiLine || labels.length == 1;

		// index of the label that takes the remaining width
		int linkeTextIndex;
		if (alignments != null) {
			linkeTextIndex = alignments.length;
		} else {
			linkeTextIndex = 0;
		}
		// Walks back from the last alignment and stops at the first entry that is null, contains
		// "L" or lacks "R". Example: {" L", " R", " R"} stops at 0, so column 0 stretches; {" L",
		// " C"} stops at 1. With no alignments column 0 stretches.
		while (linkeTextIndex > 0) {
			linkeTextIndex--;
			if (alignments[linkeTextIndex] == null
					|| isRtl && alignments[linkeTextIndex].contains("L")
					|| alignments[linkeTextIndex].contains("L")
					|| !alignments[linkeTextIndex].contains("R")) {
				break;
			}
		}

		// When alignments is set it needs an entry for every label.
		for (int i = 0; (labels != null) && (i < labels.length); i++) {
			String alignString = (alignments != null && alignments[i] != null) ? alignments[i]
					: "";

			// RTL turns "L" into "R"; other letters are kept.
			if (isRtl) {
				if (alignString.indexOf("L") > -1) {
					alignString = alignString.replace("L", "R");
				}
			}
			// Per-column color, or textTint past the end of textColors.
			int textColor = (textColors != null && i < textColors.length) ? textColors[i]
					: textTint;

			TextView tv = ViewFactory.createTextView(labels[i], alignString,
					lineMode, textColor, textSizeSp, textAlign);
            // The stretching column fills the remaining width with weight 1; the others wrap their
            // text.
            LinearLayout.LayoutParams lpHoly = (i == linkeTextIndex) ? new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, 1f)
					: new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT, 0f);
			tv.setLayoutParams(lpHoly);
			if (textStyles != null && i < textStyles.length) {
				// Bits 1 and 2 are Typeface.BOLD and Typeface.ITALIC, bit 4 underlines.
				tv.setTypeface(Typeface.DEFAULT, textStyles[i] & 3);
				if ((textStyles[i] & 4) != 0) {
					tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				}
			}
			if (backColors != null && i < backColors.length) {
				// ColorStateList uses the first matching state set, so the empty set, which
				// matches any state, comes last and keeps the TextView's current color when not
				// pressed or selected.
				tv.setTextColor(new ColorStateList(new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected }, new int[0] },
						new int[] { backColors[i], backColors[i], tv.getCurrentTextColor() }));
			}
			if (isRtl) {
				// Inserting at 0 reverses the column order in RTL.
				textContainer.addView(tv, 0);
			} else {
				textContainer.addView(tv);
			}
		}

		// icons in der mitte einfuegen
		int childCount = textContainer.getChildCount();
		if (iconPositions != null && icons2 != null) {
			for (int i = 0; i < iconPositions.length; i++) {
				if (iconPositions[i] == Integer.MAX_VALUE
						|| iconPositions[i] == 0) {
					continue;
				}
                // LTR example: three columns and icons at positions 1 and 2; the first goes in at
                // index 1, after column 0, then iconCount is 1, so the second goes in at 2 + 1 =
                // 3, after column 1. In RTL the position counts from the end.
                int pos = isRtl ? (childCount - (iconPositions[i]))
						: (iconPositions[i] + iconCount);
				ImageView iv = new ImageView(TalnolorActivity.activity);

				iv.setImageBitmap(icons2[i].createIcon());

				iv.setPadding(2, 0, 2, 0);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT, 0f);
				textContainer.addView(iv, pos, lp);
				iconCount++;
			}
		}

		// Hidden when it has neither columns nor icons.
		if (textContainer.getChildCount() <= 0) {
			textContainer.setVisibility(View.GONE);
		} else {
			textContainer.setVisibility(View.VISIBLE);
		}
	}

	protected void updateSubtitleView() {
		int subTitleTextColor;
		int[] textColors = getTextColors();
		// Any text color beyond one per label is used for the subtitle. With 2 labels and 3
		// colors, textColors[2] is used. Without labels, the last color is used for the
		// subtitle.
		if (textColors != null
				&& textColors.length > (labels != null ? labels.length : 0)) {
			subTitleTextColor = textColors[textColors.length - 1];
		} else {
			subTitleTextColor = textTint;
		}

		// Without subtitles a text view is still created, so rebuildLayout always has a
		// subtitleView to add.
		if (subtitles != null && subtitles.length > 0) {
			subtitleView = ViewFactory.createTextColumn(subtitles, "P", true,
					subTitleTextColor, textSizeSp, textAlign);
		} else {
			subtitleView = ViewFactory.createTextView(getSubtitle(), "P", true,
					subTitleTextColor, textSizeSp, textAlign);
		}
		// Hidden when the first subtitle is null or empty, even if later entries have text.
		if (getSubtitle() == null || getSubtitle().length() == 0) {
			subtitleView.setVisibility(View.GONE);
		}
	}

	protected void updateSection() {
		// Nothing to fill until createView has built the end box.
		if (endBox == null) {
			return;
		}

		MultiImage[] icons2 = icons;
		if (useAltIcons && altIcons != null) {
			icons2 = altIcons;
		}

		if (endBox.getChildCount() > 0) {
			endBox.removeAllViews();
		}
		// Only icons at Integer.MAX_VALUE go in the end box; missing or null alternate entries are
		// skipped.
		for (int i = 0; (iconPositions != null) && i < iconPositions.length; i++) {
			if (iconPositions[i] != Integer.MAX_VALUE || icons2 == null
					|| i >= icons2.length || icons2[i] == null) {
				continue;
			}

			ImageView iv = new ImageView(TalnolorActivity.activity);
			iv.setImageBitmap(icons2[i].createIcon());
			iv.setPadding(2, 0, 2, 0);
			endBox.addView(iv, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
		if (endBox.getChildCount() <= 0) {
			endBox.setVisibility(View.GONE);
		} else {
			endBox.setVisibility(View.VISIBLE);
		}

		// With a choice, onTouch must see touches so a tap on the end icon can be reported.
		if (choice != null) {
			itemContainer.setOnTouchListener(this);
		}

	}

	protected void refresh() {
		// Nothing to fill until createView has built the start box.
		if (startBox == null) {
			return;
		}

		MultiImage[] icons2 = icons;
		if (useAltIcons && altIcons != null) {
			icons2 = altIcons;
		}

		if (startBox.getChildCount() > 0) {
			startBox.removeAllViews();
		}

		// Runs before the icons are added, so views added through attachView come first in the
		// start box.
		onBuildViews();
		for (int i = 0; (iconPositions != null) && i < iconPositions.length; i++) {
			if (iconPositions[i] != 0 || icons2 == null || i >= icons2.length
					|| icons2[i] == null) {
				continue;
			}

			ImageView iv = new ImageView(TalnolorActivity.activity);
			iv.setImageBitmap(icons2[i].createIcon());
			iv.setPadding(2, 0, 2, 0);
			startBox.addView(iv, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
		if (startBox.getChildCount() <= 0) {
			startBox.setVisibility(View.GONE);
		} else {
			startBox.setVisibility(View.VISIBLE);
		}
	}

	public void setEnabled(boolean enable) {
		// Requires createView to have run.
		itemContainer.setEnabled(enable);
	}

	public boolean isEnabled() {
		// A row with no views yet counts as enabled.
		return itemContainer == null || itemContainer.isEnabled();
	}

	/** Haken setzen; eine einfache Zeile hat keinen. */

	public void setChecked(boolean checked) {
	}

	/**
	 * Oeffnet die Zeile, wenn sie angeklickt wird. Eingabefelder zeigen ihren Dialog; sonst geht
	 * die Aktion an setSelected (ExpandableArea klappt um, ChoiceBoxArea zeigt ihre Liste).
	 */

	public void open(boolean openMenu) {
		setSelected(openMenu);
	}

	/**
	 * Ob die Zeile gerade angewaehlt werden kann.
	 */

	public boolean isReady() {
		return isSelectable();
	}

	/** Klick und Fokus der gebauten Zeile an- oder abschalten. */

	public void setSelectable(boolean value) {
		// Only affects built views; isSelectable is not changed.
		if (itemContainer != null) {
			itemContainer.setClickable(value);
			itemContainer.setFocusable(value);
		}
	}

	/**
	 * Mit Screen verbinden.
	 */

	public void attach(ContentScreen contentScreen) {
		// Requires createView to have run first, since itemContainer is used directly.
		screen = contentScreen;
		// The stored visibility is applied as soon as the row is attached.
		titleView = rowLayout;
		if (titleView != null) {
			titleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
		}
		itemContainer.setOnKeyListener(contentScreen);
		// While the screen is busy the row is disabled unless forceEnabled is set.
		itemContainer.setEnabled(!contentScreen.isBusy() || forceEnabled);

		if (isSelectable()) {
			// With a choice the row handles touch and long click itself, so a long click can clear
			// pressed; otherwise the screen gets long clicks directly. Clicks always go to the
			// screen.
			if (choice != null) {
				itemContainer.setOnTouchListener(this);
				itemContainer.setOnLongClickListener(this);
			} else {
				itemContainer.setOnTouchListener(null);
				itemContainer.setOnLongClickListener(screen);
			}
			itemContainer.setOnClickListener(screen);

			itemContainer.setClickable(true);
			itemContainer.setFocusable(true);

			itemContainer.setLongClickable(true);
			itemContainer.setOnFocusChangeListener(screen);
		}

		// Side-row clicks come back to onClick here, which maps them to sideChoices.
		if (sideRows != null) {
			for (int i = 0; i < sideRows.length; i++) {
				LinearLayout layout = sideRows[i].getLayout();
				if (layout != null) {
					layout.setOnClickListener(this);
					layout.setClickable(true);
					layout.setFocusable(true);
					layout.setEnabled(!contentScreen.isBusy() || forceEnabled);
				}
			}
		}
	}

	public boolean isSelectable() {
		// Web rows and rows in "no select" mode take no clicks, focus or key listeners in attach.
		return !webMode
				&& !"no select".equals(selectionMode);
	}

	/** Alternate Icons. */

	public void setFocused(boolean value) {
		// Switches between normal and alternate icons and posts a reload.
		useAltIcons = value;
		TalnolorActivity.activity.runOnUiThread(new SectionReloadTask(this));
	}

	/** WebView. */

	public void setWebMode(boolean value) {
		// Read by rebuildLayout and isSelectable; existing views change only on the next rebuild.
		webMode = value;
	}

	/** Clickable. */

	public void setClickable(boolean value) {
		clickable = value;
		TalnolorActivity.activity.runOnUiThread(new SectionVisibilityTask(this));
	}

	/** Sichtbarkeit. */

	public void setVisible(boolean value) {
		titleVisible = value;
		TalnolorActivity.activity.runOnUiThread(new SectionVisibilityTask(this));
	}

	public boolean isVisible() {
		return titleVisible;
	}

	public boolean isClickable() {
		return clickable;
	}

	/** Optics. */

	public void setStyle(String s) {
		setStyle(s, false);
	}

	public void setStyle(String cat, boolean update) {
		// Style changes through this path never request an update of existing views unless update
		// is passed.
		applyLayout(cat, update, true);
	}

	/** Apply layout to this item. */

	public void applyLayout(String cat, boolean update, boolean rebuild) {
		// Stored before LayoutManager applies it, so getStyle reports the category.
		tag = cat;

		LayoutManager.getInstance().applyLayout(this, cat, update);
	}

	public String getStyle() {
		return tag;
	}

	public void setBackground(int resId) {
		// A task is posted only when the resource changes.
		if (resId != backgroundRes) {
			backgroundRes = resId;

			TalnolorActivity.activity.runOnUiThread(new SectionBackgroundTask(this));
		}
	}

	public int getBackgroundResource() {
		return backgroundRes;
	}

	public void setTextColorId(int resId) {
		// Applies to existing views directly; a resource id of 0 gives a tint of 0. The subtitle
		// is recolored only when it is a single TextView.
		if (resId != colorRes) {
			colorRes = resId;

			textTint = colorRes != 0 ? TalnolorActivity.activity.getResources()
					.getColor(colorRes)
					: 0;
			updateView();
			if (subtitleView != null && subtitleView instanceof TextView) {
				((TextView) subtitleView).setTextColor(textTint);
				subtitleView.requestLayout();
			}
		}
	}

	public void setIconResource(int resId) {
		if (resId != indicatorRes) {
			indicatorRes = resId;

			// A task is posted only when the resource changes.
			TalnolorActivity.activity.runOnUiThread(new SectionToggleTask(this));
		}
	}

	public boolean isArrowVisible() {
		return indicatorRes != 0;
	}

	public int getArrowResource() {
		return indicatorRes;
	}

	/**
	 * Replaced by a new ImageView on each createView.
	 */
	protected ImageView indicatorView = null;

	public void setIndicatorView(ImageView view) {
		indicatorView = view;
	}

	public ImageView getIndicatorView() {
		return indicatorView;
	}

	/** Ohne untere Linie bleibt die Indikator-Ansicht verborgen. */

	public void setDrawBottomLine(boolean value) {
		// Read only by createView.
		drawBottomLine = value;
	}

	/** Seitlicher Trenner aus dem Layout (0: keiner). */

	public void setSideDivider(int resId) {
		sideDividerRes = resId;
	}

	public int getSeparatorResource() {
		return sideDividerRes;
	}

	/** Badge. */

	public void setFlag(int index) {
		// Stores the badge index; nothing is redrawn here.
		if (index != badge) {
			badge = index;
		}
	}

	public int getBadge() {
		return badge;
	}

	public int getFlagCount() {
		// This row reports no flags.
		return 0;
	}

	/** Misc. */

	public void update() {
	}

	public boolean isUpdatable() {
		return false;
	}

	protected View getRowView() {
		return rowLayout;
	}

	protected void onBuildViews() {
		// Diese Implementation enthält keinerlei Logik.
	}

	/**
	 * Fuegt eine in onBuildViews gebaute Ansicht vor den Icons der Startbox ein.
	 */

	protected void attachView(LinearLayout view) {
		// startBox exists only after createView, so this is meant for use from onBuildViews.
		startBox.addView(view);
	}

	/**
	 * Breite, die die Zeile ungekuerzt braucht. Baut dazu die Ansicht.
	 */

	public int getPreferredWidth() {
		// Builds a new view tree through createView, replacing the row's current views, then
		// measures it with no size limit.
		LinearLayout view = createView(itemId);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return view.getMeasuredWidth();
	}

	public void addChoice(Choice choice) {
		// The rebuild lets updateSection install the touch listener, and re-attaching switches the
		// long-click listener to this row.
		this.choice = choice;
		rebuildLayout();
		if (screen != null) {
			attach(screen);
		}
	}

	public int getTextColor() {
		return textTint;
	}

	public void setChildren(ItemRow[] rows) {
		// Takes effect on the next createView.
		subRows = rows;
	}

	public void setSideRows(ItemRow[] rows, Choice[] choices, boolean mirror,
			SelectionListener selectionListener) {
		// Side rows default to being placed after itemContainer.
		setSideRows(rows, choices, mirror, true, selectionListener);
	}

	public void setSideRows(ItemRow[] rows, Choice[] choices, boolean mirror,
			boolean sideFirst, SelectionListener selectionListener) {
		sideRows = rows;
		sideChoices = choices;
		this.selectionListener = selectionListener;
		this.mirror = mirror;
		this.sideFirst = sideFirst;
		// Posts a task so the side rows reach the views.
		TalnolorActivity.activity.runOnUiThread(new SectionClickableTask(this));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Starts a candidate tap; the release decides whether it counts.
			pressed = true;

		} else if (pressed && event.getAction() == MotionEvent.ACTION_UP) {
			// Converts the touch point to screen coordinates so it can be compared with the end
			// box position.
			int[] coords = new int[2];
			v.getLocationOnScreen(coords);
			int x = (int) event.getX() + coords[0];
			int y = (int) event.getY() + coords[1];

			int[] boxCoords = new int[2];
			endBox.getLocationOnScreen(boxCoords);

			// the touch only counts when it ends on the outer icon
			if (icons == null) {
				pressed = false;
			} else if (isRtl) {
				// In RTL the release must lie left of the end box's left edge plus 4 plus the
				// width of the first end icon, and within the row's height.
				if (x > boxCoords[0] - coords[0] + coords[0] + 4
						+ icons[firstEndIcon()].createIcon().getWidth()
						|| y < coords[1] || y > coords[1] + v.getHeight()) {
					pressed = false;
				}
			} else {
				int viewRight = v.getWidth() + coords[0];
				int boxWidth = endBox.getWidth();
				// Example: row at x 0 with width 400 and end box at 340 with width 50 give
				// startOffset 400 - 390 = 10; with a 24 px last icon the limit is 400 - 10 - 4 -
				// 24 = 362, so a release at 350 clears pressed and one at 370 keeps it.
				int startOffset = viewRight - (boxCoords[0] + boxWidth);

				if (x < v.getWidth() + coords[0] - startOffset - 4
						- icons[icons.length - 1].createIcon().getWidth()
						|| y < coords[1] || y > coords[1] + v.getHeight()) {
					pressed = false;
				}
			}
		}

		// Returns false so the click and long-click listeners still receive the event. They read
		// the result later through getCommand.
		return false;
	}

	private int firstEndIcon() {
		// Index of the first end icon, or 0 when there is none.
		for (int i = 0; iconPositions != null && i < iconPositions.length; i++) {
			if (iconPositions[i] == Integer.MAX_VALUE) {
				return i;
			}
		}
		return 0;
	}

	/** Make selection. */

	public Choice getCommand(boolean consume) {
		// With consume false the caller only peeks; the pressed state stays for a later call.
		Choice c = (pressed) ? choice : null;
		if (consume) {
			pressed = false;
		}
		return c;
	}

	@Override
	public boolean onLongClick(View v) {
		// Clearing pressed keeps a long press from also yielding the choice through getCommand;
		// screen must be attached.
		pressed = false;
		return screen.onLongClick(v);
	}

	/** Wait indicator. */

	public void setBusy(boolean visible) {
		// Only once createView has built the end box.
		if (endBox != null) {
			TalnolorActivity.activity.runOnUiThread(new ProgressViewTask(this, visible));
		}
	}

	@Override
	public void onClick(View view) {
		// A click on the end box reports this row's choice to the screen's listener.
		if (view == endBox) {
			screen.getListener().onSelected(choice, screen);
		}

		if (selectionListener != null && sideRows != null) {
			for (int i = 0; i < sideRows.length; i++) {
				// Side rows are matched by identity of their layout, and sideChoices is indexed
				// like sideRows.
				if (view == sideRows[i].getLayout()) {
					selectionListener.onSelected(sideChoices[i], null);
				}
			}
		}
	}

	public void setForceEnabled(boolean status) {
		// Read in attach, so set it before the row is attached.
		forceEnabled = status;
	}

	public void setTextSizeSmall(boolean value) {
		// 9 sp when small, else 10 sp; used by views built afterwards.
		textSizeSp = value ? 9 : 10;
	}
}
