/*
 * Holds four int constants, consecutive from 2131099648 (TA_INPUT) to 2131099651 (DEFAULT), none
 * repeated.
 */
package de.talnolor.android;

public final class R$alignVertical {
    public static final int 	DEFAULT=2131099651;
    public static final int 	TA_DT_DATE=2131099649;
    public static final int 	TA_DT_TIME=2131099650;
    public static final int 	TA_INPUT=2131099648;
    public R$alignVertical() {}
}
