/*
 * Holds twenty int constants that fill 2131689472 (DEFAULT) through 2131689491 (TA_RADAR) with no
 * repeats, listed by name rather than by value.
 */
package de.talnolor.android;

public final class R$divider {
    public static final int 	DEFAULT=2131689472;
    public static final int 	TA_ANAB_ARR_MEMBER=2131689485;
    public static final int 	TA_ANAB_ARR_MEMBER_ODD=2131689486;
    public static final int 	TA_ANAB_ARR_TOP=2131689487;
    public static final int 	TA_ANAB_DEP_MEMBER=2131689488;
    public static final int 	TA_ANAB_DEP_MEMBER_ODD=2131689489;
    public static final int 	TA_ANAB_DEP_TOP=2131689490;
    public static final int 	TA_DATE_TIME=2131689475;
    /**
     * TA_DEF and TA_DEP sit right after DEFAULT at 2131689473 and 2131689474, unlike the
     * same-named TA_DEF in R$color.
     */
    public static final int 	TA_DEF=2131689473;
    public static final int 	TA_DEP=2131689474;
    public static final int 	TA_EXPANDABLE_MEMBER=2131689479;
    public static final int 	TA_EXPANDABLE_TOP=2131689478;
    public static final int 	TA_GROUP_DETAIL_MEMBER=2131689483;
    public static final int 	TA_GROUP_DETAIL_MEMBER_ODD=2131689484;
    public static final int 	TA_GROUP_DETAIL_TOP=2131689482;
    public static final int 	TA_GROUP_MEMBER=2131689477;
    public static final int 	TA_GROUP_TOP=2131689476;
    public static final int 	TA_LIST_MEMBER=2131689481;
    public static final int 	TA_LIST_TOP=2131689480;
    /**
     * This is the highest value, 19 above DEFAULT. The six TA_ANAB_* entries take 2131689485 to
     * 2131689490, just below it.
     */
    public static final int 	TA_RADAR=2131689491;
    public R$divider() {}
}
