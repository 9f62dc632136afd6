/*
 * Builds a ListDialog's Android dialog on the UI thread without adding any items. It gives the
 * owner's list view an adapter built from the current entries, wraps that view in an AlertDialog
 * with a custom title and attaches the click and cancel listeners. Until this runs, the owner's
 * dialog field stays null.
 */
package de.talnolor.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.TextView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;

class SimpleListDialogInitializer implements Runnable
{
    final ListDialog owner;
    final AdapterView.OnItemClickListener itemClickListener;
    final DialogInterface.OnCancelListener cancelListener;
    final String title;

    SimpleListDialogInitializer(ListDialog that, String title, AdapterView.OnItemClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        owner = that;
        this.title = title;
        itemClickListener = onclicklistener;
        cancelListener = oncancellistener;
    }

    @Override
    public void run()
    {
        owner.updateList();
        AlertDialog.Builder builder = new AlertDialog.Builder(TalnolorActivity.activity);
        owner.dialog = builder.setView(owner.listView).create();
        TextView textview = (TextView)TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.hacon_simple_list_item, null).findViewById(R.id.hacon_simple_list_item);
        // The title text is half the size that getTextSize reports for the list-item layout.
        textview.setTextSize(0.5F * textview.getTextSize());
        textview.setText(title);
        owner.dialog.setCustomTitle(textview);
        owner.listView.setScrollingCacheEnabled(false);
        owner.listView.setOnItemClickListener(itemClickListener);
        owner.dialog.setOnCancelListener(cancelListener);
    }
}
