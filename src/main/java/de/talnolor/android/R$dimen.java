/*
 * Holds fourteen int constants, each with its hex form in a trailing comment; they run without
 * gaps from 0x7f090000 (small) to 0x7f09000d (paddingRightWidgetCol).
 */
package de.talnolor.android;

public final class R$dimen {
    public static final int 	large=2131296258; //0x7f090002
    /**
     * 2131296257 is small plus one, which matches the hex 0x7f090001 beside it. If a value
     * changes, its hex comment must change with it.
     */
    public static final int 	medium=2131296257; //0x7f090001
    public static final int 	menu=2131296259; //0x7f090003
    public static final int 	paddingBottomContent=2131296263; //0x7f090007
    public static final int 	paddingBottomLastWidget=2131296267; //0x7f09000b
    public static final int 	paddingBottomProgress=2131296260; //0x7f090004
    public static final int 	paddingBottomWidget=2131296266; //0x7f09000a
    public static final int 	paddingLeftContent=2131296264; //0x7f090008
    public static final int 	paddingLeftWidgetCol=2131296268; //0x7f09000c
    public static final int 	paddingRightContent=2131296262; //0x7f090006
    public static final int 	paddingRightWidgetCol=2131296269; //0x7f09000d
    public static final int 	paddingTopContent=2131296261; //0x7f090005
    public static final int 	paddingTopWidget=2131296265; //0x7f090009
    public static final int 	small=2131296256; //0x7f090000
    public R$dimen() {}
}
