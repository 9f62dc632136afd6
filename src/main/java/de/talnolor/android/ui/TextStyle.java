/*
 * Turns numeric family, style and size codes into a Typeface and a Paint text size, taking the
 * sizes from the activity's dimension resources; each instance keeps the raw codes for later
 * queries.
 */
package de.talnolor.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;

public class TextStyle {
    private Paint paint;
    private Typeface typeface = null;

    private int fontFamily = 0;
    private int fontStyle = 0;
    private int fontSize = 0;

    /**
     * These sizes are read once, when the class loads, so TalnolorActivity.activity must be set
     * before TextStyle is first used.
     */
    private static float largeTextSize = TalnolorActivity.activity.getResources().getDimension(R.dimen.large);
    private static float mediumTextSize = TalnolorActivity.activity.getResources().getDimension(R.dimen.medium);
    private static float smallTextSize = TalnolorActivity.activity.getResources().getDimension(R.dimen.small);

    /**
     * The Paint size is a float in pixels and is truncated here, so 14.7 is reported as 14.
     */
    public int getTextSize() {
        return (int) paint.getTextSize();
    }

    private TextStyle() {
        paint = new Paint();
    }

    /**
     * Gives the same result as create(0, 0, 0): default typeface, normal style, medium size and
     * all codes zero.
     */
    public static TextStyle createDefault() {
        TextStyle res = new TextStyle();
        res.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        res.fontSize = 0;
        res.fontFamily = 0;
        res.fontStyle = 0;
        res.paint.setTypeface(res.typeface);
        res.paint.setTextSize(mediumTextSize);
        return res;
    }

    /**
     * Familie: 0 = System, 32 = Monospace, 64 = Proportional.
     * Stil: Bits 1 = fett, 2 = kursiv, 4 = unterstrichen.
     * Größe: 0 = mittel, 8 = klein, 16 = groß.
     */
    public static TextStyle create(int fontFamily, int fontStyle, int fontSize) {
        TextStyle res = new TextStyle();
        Typeface family = Typeface.DEFAULT;
        int style = 0;

        // Code 64 selects the same Typeface as 0, but the stored code stays 64, so getFamily still
        // tells them apart; any other code throws before anything is stored.
        if (fontFamily == 0)
            family = Typeface.DEFAULT;
        else if (fontFamily == 32)
            family = Typeface.MONOSPACE;
        else if (fontFamily == 64)
            family = Typeface.DEFAULT;
        else
            throw new IllegalArgumentException();

        res.fontFamily = fontFamily;
        // The first matching bit wins, so style 3 gives bold without italic; since x & 0 is zero
        // for every x, any value without bit 1 or 2, such as 4, becomes NORMAL.
        if ((fontStyle & 1) == 1)
            style = Typeface.BOLD;
        else if ((fontStyle & 2) == 2)
            style = Typeface.ITALIC;
        else if ((fontStyle & 0) == 0)
            style = Typeface.NORMAL;
        else if ((fontStyle & 4) == 4)
            style = Typeface.NORMAL;
        else
            throw new IllegalArgumentException();

        res.fontStyle = fontStyle;
        res.typeface = Typeface.create(family, style);
        res.fontSize = fontSize;

        res.paint.setTypeface(res.typeface);

        // The size must be exactly 16, 0 or 8; a value such as 12 throws here, and the half-built
        // object is discarded.
        if (fontSize == 16) {
            res.paint.setTextSize(largeTextSize);
        } else if (fontSize == 0) {
            res.paint.setTextSize(mediumTextSize);
        } else if (fontSize == 8) {
            res.paint.setTextSize(smallTextSize);
        } else {
            throw new IllegalArgumentException();
        }

        return res;
    }

    public int getFamily() {
        return fontFamily;
    }

}
