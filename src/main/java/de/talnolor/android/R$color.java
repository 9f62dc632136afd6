/*
 * Maps 99 color-named constants to int values that together fill the block 2131230720 to
 * 2131230818 with no gap or repeat, so each value belongs to exactly one name. Each field is a
 * static final int with a literal initializer, which makes it a compile-time constant: javac
 * copies the number into every class that reads it, so an edited value only takes effect once
 * those classes are recompiled, and the fields can serve as switch case labels. Fields are listed
 * in ASCII name order, with upper-case names before lower-case ones, not in value order. The block
 * does not overlap the ranges in the sibling constant classes, although names such as TA_DEF,
 * TA_SHOW and TA_DT_NOW recur there with other values.
 */
package de.talnolor.android;

public final class R$color {
    public static final int 	BACKGROUND=2131230769;
    public static final int 	BUTTONBG=2131230761;
    public static final int 	CONNECTION_TOP=2131230764;
    public static final int 	DATETIME_LINE=2131230765;
    public static final int 	DIVIDELINE=2131230730;
    public static final int 	EXPDIVIDELINE=2131230763;
    public static final int 	FOOTER=2131230774;
    public static final int 	FOOTERBG=2131230728;
    public static final int 	FOOTERFONT=2131230729;
    public static final int 	FOREGROUND=2131230770;
    public static final int 	HEADERBG=2131230723;
    public static final int 	HEADERFONT=2131230724;
    public static final int 	HIMBACKGROUND=2131230760;
    public static final int 	IMAGEBG=2131230725;
    public static final int 	INFOAREA_FONT=2131230766;
    public static final int 	LINECLICKED=2131230735;
    public static final int 	LINEEVEN=2131230736;
    public static final int 	LINEEVENAB=2131230738;
    public static final int 	LINEFONT=2131230740;
    public static final int 	LINEFONT_DISABLE=2131230741;
    public static final int 	LINEODD=2131230737;
    public static final int 	LINEODDAB=2131230739;
    public static final int 	LINESELECT=2131230733;
    public static final int 	LINESELECTFONT=2131230734;
    public static final int 	LOAD=2131230768;
    public static final int 	LOGOFONT=2131230722;
    public static final int 	MAPBG=2131230748;
    public static final int 	MAPFONT=2131230750;
    public static final int 	MAPSCROLL=2131230749;
    /**
     * At 2131230788 this is the highest upper-case entry; splash_color follows it directly at
     * 2131230789.
     */
    public static final int 	NO_SELECT=2131230788;
    public static final int 	PROGRBAR=2131230762;
    public static final int 	RTINFO_CANCEL=2131230743;
    public static final int 	RTINFO_INTIME=2131230745;
    public static final int 	RTINFO_LATER=2131230746;
    public static final int 	RTINFO_TOLATE=2131230744;
    public static final int 	SCROLLBAR=2131230727;
    public static final int 	SCROLLBG=2131230726;
    public static final int 	SPLASH=2131230767;
    public static final int 	SPLASHBG=2131230731;
    public static final int 	SPLASHFONT=2131230732;
    /**
     * TA_DEF and TA_DEF_INV take adjacent values, 2131230771 and 2131230772.
     */
    public static final int 	TA_DEF=2131230771;
    public static final int 	TA_DEF_INV=2131230772;
    public static final int 	TA_DT_AB=2131230783;
    public static final int 	TA_DT_AB_ACT=2131230785;
    public static final int 	TA_DT_AN=2131230784;
    public static final int 	TA_DT_AN_ACT=2131230786;
    /**
     * Shares its name with R$alignText.TA_DT_NOW (2131165187), but the value here differs, so the
     * two cannot be swapped.
     */
    public static final int 	TA_DT_NOW=2131230782;
    public static final int 	TA_EDIT=2131230779;
    public static final int 	TA_INPUT=2131230787;
    public static final int 	TA_NEXT=2131230775;
    public static final int 	TA_PRODFILTER=2131230781;
    public static final int 	TA_SHOW=2131230776;
    public static final int 	TA_SHOW_LEFT=2131230777;
    public static final int 	TA_SHOW_RIGHT=2131230778;
    public static final int 	TA_UP_DOWN=2131230780;
    public static final int 	TICKERFONT=2131230759;
    public static final int 	TICKERHEADBG=2131230751;
    public static final int 	TICKERLATE=2131230754;
    public static final int 	TICKERREACHABLE=2131230752;
    public static final int 	TICKERTRAIN=2131230755;
    public static final int 	TICKERTRAINLATE=2131230758;
    public static final int 	TICKERTRAINREACHABLE=2131230756;
    public static final int 	TICKERTRAINUNREACHABLE=2131230757;
    public static final int 	TICKERUNREACHABLE=2131230753;
    public static final int 	TIMEFONT=2131230747;
    public static final int 	TIMELINE=2131230742;
    public static final int 	TITLE=2131230773;
    /**
     * This is the lowest value in the block, and primary_text_light is 98 above it, which gives
     * the 99 entries.
     */
    public static final int 	TITLEBG=2131230720;
    public static final int 	TITLEFONT=2131230721;
    /**
     * The upper-case names use 2131230720 to 2131230788, which is 69 entries. The lower-case names
     * from here on take the remaining 30 values, 2131230789 to 2131230818.
     */
    public static final int 	anab_color=2131230794;
    public static final int 	anab_color_odd=2131230795;
    public static final int 	background_color=2131230790;
    public static final int 	background_dark=2131230801;
    public static final int 	background_light=2131230805;
    public static final int 	black=2131230799;
    public static final int 	bright_foreground_dark=2131230802;
    public static final int 	bright_foreground_dark_disabled=2131230804;
    public static final int 	bright_foreground_dark_inverse=2131230803;
    public static final int 	bright_foreground_light=2131230806;
    public static final int 	bright_foreground_light_disabled=2131230808;
    public static final int 	bright_foreground_light_inverse=2131230807;
    public static final int 	foreground_color=2131230791;
    public static final int 	grey=2131230798;
    public static final int 	homescreenicons=2131230815;
    public static final int 	list_text_color=2131230796;
    public static final int 	map_selected=2131230811;
    public static final int 	map_standard=2131230812;
    public static final int 	map_stop_fill=2131230813;
    public static final int 	map_stop_stroke=2131230814;
    public static final int 	map_train=2131230810;
    public static final int 	map_walk=2131230809;
    public static final int 	menu_text=2131230816;
    public static final int 	prim_text_color=2131230792;
    public static final int 	prim_text_inv_color=2131230793;
    public static final int 	primary_text_dark=2131230817;
    /**
     * At 2131230818 this is the top of the block; adding a constant without reusing a value means
     * going past it.
     */
    public static final int 	primary_text_light=2131230818;
    /**
     * Although it is listed late, this is the lowest lower-case value, 2131230789.
     */
    public static final int 	splash_color=2131230789;
    public static final int 	transparent=2131230800;
    public static final int 	white=2131230797;
    public R$color() {}
}
