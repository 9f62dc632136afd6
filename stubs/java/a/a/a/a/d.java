// Stand-in for the obfuscated wheel picker's stepped numeric adapter a.a.a.a.d, written for this
// app.
package a.a.a.a;

import android.content.Context;

/**
 * Wheel adapter for the indexes min up to max (max not included), each shown as index times step,
 * written with format. With (0, 12, 5, "%02d") the items are 00, 05, ... 55.
 */
public class d extends b {

    private final int min;
    private final int max;
    private final int step;
    private final String format;

    public d(Context context, int min, int max, int step, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
    }

    @Override
    public CharSequence a(int index) {
        if (index < 0 || index >= a()) {
            return null;
        }
        int value = (min + index) * step;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int a() {
        return max - min;
    }
}
