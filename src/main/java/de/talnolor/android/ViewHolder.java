/*
 * Caches the label, icon and badge views of one suggestion row for the owning SuggestionAdapter.
 */
package de.talnolor.android;

import android.widget.ImageView;
import android.widget.TextView;

/**
 *  Viewholder pattern for SuggestionAdapter views.
**/
class ViewHolder {
    final SuggestionAdapter owner;
    TextView label;
    ImageView icon;
    ImageView badge;

    ViewHolder(SuggestionAdapter owner) { 
        this.owner = owner;
    }
}
