// Stand-in for the obfuscated wheel picker's numeric adapter a.a.a.a.c, written for this app.
package a.a.a.a;

import android.content.Context;

/**
 * Wheel adapter for the numbers min to max, both included, each written with format.
 */
public class c extends b {

    private final int min;
    private final int max;
    private final String format;

    public c(Context context, int min, int max, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public CharSequence a(int index) {
        if (index < 0 || index >= a()) {
            return null;
        }
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int a() {
        return max - min + 1;
    }
}
