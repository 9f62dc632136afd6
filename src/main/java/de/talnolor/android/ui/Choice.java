package de.talnolor.android.ui;

import de.talnolor.ui.MultiImage;

/**
 * A command the user can pick, like a MIDP Command: label, type and priority, plus an optional
 * icon for the options menu.
 * <p>
 * Panels take choices with {@link BasePanel#addItem(Choice)} and report the picked one to their
 * {@link SelectionListener}. Screens tell choices apart by identity ({@code c == okCommand}), and
 * BasePanel uses {@link #hashCode()} as the menu item id, so equals and hashCode stay those of
 * Object.
 */
public class Choice {

    /**
     * A command for the whole screen (MIDP SCREEN). It is listed in the options menu.
     */
    public static final int SCREEN = 1;

    /**
     * Goes back (MIDP BACK). BasePanel does not list it but makes it the command of the back key.
     */
    public static final int BACK = 2;

    /**
     * Cancels the current dialog or action (MIDP CANCEL). Handled like BACK by BasePanel; ListPanel
     * shows it as its "CMD_ABORT" button.
     */
    public static final int CANCEL = 3;

    /**
     * Confirms (MIDP OK). BasePanel neither lists nor selects it; ListPanel and dialogs show it as
     * their OK button, and ContentScreen reports a row click as its okCommand.
     */
    public static final int OK = 4;

    /**
     * Stops a running process (MIDP STOP). Listed in the options menu.
     */
    public static final int STOP = 6;

    /**
     * Leaves the application (MIDP EXIT). Handled like BACK by BasePanel.
     */
    public static final int QUIT = 7;

    /**
     * A command for the shown item or list (MIDP ITEM). Listed in the options menu.
     */
    public static final int ITEM = 8;

    /**
     * A command for the selected row: BasePanel keeps it out of the options menu and
     * ContentScreen offers it in the list that a long click on a row opens.
     */
    public static final int SPECIAL = 9;

    /**
     * Listed in the options menu; the first one added becomes the command of the back key as long
     * as no BACK, CANCEL or QUIT command has been added.
     */
    public static final int DEFAULT = 10;

    /** Same as {@link #CANCEL} ("CMD_ABORT" is the cancel label). */
    public static final int ABORT = CANCEL;

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_SCREEN = SCREEN;

    /** Same as {@link #BACK}. */
    public static final int TYPE_BACK = BACK;

    /** Same as {@link #CANCEL}. */
    public static final int TYPE_CANCEL = CANCEL;

    /** Same as {@link #CANCEL}. */
    public static final int TYPE_ABORT = CANCEL;

    /** Same as {@link #OK}. */
    public static final int TYPE_OK = OK;

    /** Same as {@link #QUIT}. */
    public static final int TYPE_EXIT = QUIT;

    /** Same as {@link #BACK}. */
    public static final int GROUP_BACK = BACK;

    /**
     * Same as {@link #CANCEL}: LocationFinderView adds its "CMD_ABORT" command of this type to a
     * ListPanel, which needs it as the abort button.
     */
    public static final int STYLE_SECONDARY = CANCEL;

    /*
     * The names below are all the plain screen command: the callers add these choices to the
     * options menu (many with an icon) or only pass them to a listener, and none of them is meant
     * for the back key.
     */

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_DEFAULT = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int DEFAULT_TYPE = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int defaultValue = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int DEFAULT_ICON = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int DEFAULT_IMAGE = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int STYLE = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int STYLE_DEFAULT = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int STYLE_PRIMARY = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int GROUP_ACTION = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_BUTTON = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_HEADER = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_HIDDEN = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int TYPE_SIDE = SCREEN;

    /** Same as {@link #SCREEN}. */
    public static final int actionType = SCREEN;

    /**
     * Height of a command button in dp (the usual touch target height).
     */
    public static final int HEIGHT = 48;

    private final String label;

    private final int type;

    private final int priority;

    /**
     * The image of the menu entry, or null.
     */
    private MultiImage image = null;

    /**
     * @param label    the text shown for the command
     * @param type     one of the type constants of this class
     * @param priority the menu order: lower values come first
     */
    public Choice(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the priority, used as the menu order: lower values come first, and BasePanel moves
     * entries above 30 (1000 with the menu bar) into the overflow submenu.
     *
     * @return the priority
     */
    public int getOrder() {
        return priority;
    }

    /**
     * Sets the image of the menu entry; null removes it.
     */
    public void setImage(MultiImage image) {
        this.image = image;
    }

    /**
     * Same as {@link #setImage(MultiImage)}; AppHelper.dispatchCommand calls it.
     */
    public void select(MultiImage image) {
        setImage(image);
    }

    /**
     * Returns the menu icon, or null without an image.
     */
    public MultiImage getIcon() {
        return image;
    }
}
