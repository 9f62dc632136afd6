/*
 * Holds five int constants whose values run consecutively from 2131165184 (TA_SHOW) to 2131165188
 * (DEFAULT), each distinct.
 */
package de.talnolor.android;

public final class R$alignText {
    public static final int 	DEFAULT=2131165188;
    public static final int 	TA_DT_NOW=2131165187;
    public static final int 	TA_NEXT=2131165185;
    public static final int 	TA_PRODFILTER=2131165186;
    public static final int 	TA_SHOW=2131165184;
    public R$alignText() {}
}
