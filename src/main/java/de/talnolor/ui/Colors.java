package de.talnolor.ui;

/**
 * Text colours of the push subscription list, taken from {@link Constants} when this class is
 * first used (after Constants.init on a started app; before it they are the Constants defaults).
 */
public final class Colors {

	private Colors() {
	}

	/** Text of a column (Constants.TEXT_COLOR_DEFAULT). */
	public static final int NORMAL = Constants.TEXT_COLOR_DEFAULT;

	/** The highlighted column, the count of new events (Constants.HIGHLIGHT). */
	public static final int HIGHLIGHT = Constants.HIGHLIGHT;
}
