/*
 * Builds a ListDialog's Android dialog on the UI thread, then fills it with the item names given
 * to the dialog's constructor. It first gives the list an adapter, wraps the owner's list view in
 * an AlertDialog with a custom title and attaches the click and cancel listeners. Items are added
 * only after that, so each added item rebuilds the adapter that the dialog already shows.
 */
package de.talnolor.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.TextView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;

class ItemListDialogInitializer implements Runnable
{
    final ListDialog owner;
    final AdapterView.OnItemClickListener itemClickListener;
    final DialogInterface.OnCancelListener cancelListener;
    final String title;
    final String itemNames[];
    final BitmapHolder itemValues[];

    ItemListDialogInitializer(ListDialog that, String title, AdapterView.OnItemClickListener onItemClickListener, DialogInterface.OnCancelListener onCancelListener, String itemNames[], BitmapHolder itemValues[])
    {
        owner = that;
        this.title = title;
        itemClickListener = onItemClickListener;
        cancelListener = onCancelListener;
        this.itemNames = itemNames;
        this.itemValues = itemValues;
    }

    @Override
    public void run()
    {
        owner.updateList();
        AlertDialog.Builder builder = new AlertDialog.Builder(TalnolorActivity.activity);
        owner.dialog = builder.setView(owner.listView).create();
        TextView textview = (TextView)TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.hacon_simple_list_item, null).findViewById(R.id.hacon_simple_list_item);
        // The title reuses the list-item text view at half the size that getTextSize reports.
        textview.setTextSize(0.5F * textview.getTextSize());
        textview.setText(title);
        owner.dialog.setCustomTitle(textview);
        owner.listView.setScrollingCacheEnabled(false);
        owner.listView.setOnItemClickListener(itemClickListener);
        owner.dialog.setOnCancelListener(cancelListener);
        if(itemNames != null)
        {
            for(int i = 0; i < itemNames.length; i++)
            {
                // The names set the count. A null or short bitmap array gives null for the rest;
                // for example, three names and two bitmaps give null for the third.
                owner.addItem(itemNames[i], itemValues == null || i >= itemValues.length ? null : itemValues[i]);
            }
        }
    }
}
