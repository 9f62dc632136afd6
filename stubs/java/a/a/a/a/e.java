// Stand-in for the obfuscated wheel picker's adapter type a.a.a.a.e, written for this app.
package a.a.a.a;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items of a wheel.
 */
public interface e {

    /** The number of items. */
    int a();

    /** A view showing the item at index; convertView is an older item view to reuse, or null. */
    View a(int index, View convertView, ViewGroup parent);
}
