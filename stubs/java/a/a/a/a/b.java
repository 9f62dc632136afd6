// Stand-in for the obfuscated wheel picker's text adapter a.a.a.a.b, written for this app.
package a.a.a.a;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are texts. Subclasses give the texts and the item count.
 */
public abstract class b implements e {

    private final Context context;

    protected b(Context context) {
        this.context = context;
    }

    /** The text of the item at index. */
    public abstract CharSequence a(int index);

    @Override
    public View a(int index, View convertView, ViewGroup parent) {
        TextView label = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
        a(label);
        label.setText(a(index));
        return label;
    }

    /** Sets up the look of an item's text view. */
    protected void a(TextView label) {
        label.setGravity(Gravity.CENTER);
        label.setTextSize(20);
        label.setSingleLine(true);
        label.setPadding(8, 4, 8, 4);
    }
}
