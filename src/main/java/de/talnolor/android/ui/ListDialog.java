/*
 * Single-choice list shown as an Android dialog instead of a page view: getView returns null, so
 * the page switcher shows createDialog's result. The constructors create the list view on the
 * calling thread and post an initializer to the UI thread, which builds the dialog; until that has
 * run, createDialog returns null. Item strings are kept in a vector and copied into a fresh
 * adapter on every change. A click records the selected index and notifies the panel's selection
 * listener.
 */
package de.talnolor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.ScreenProvider;

import java.util.Vector;

public class ListDialog extends BasePanel implements android.content.DialogInterface.OnCancelListener, AdapterView.OnItemClickListener, ScreenProvider
{
	public static final Choice NO_SELECTION = new Choice("", Choice.defaultValue, 0);
    AlertDialog dialog = null;
    ListView listView = null;
    private Vector entries = new Vector();
    private int selectedIndex = -1;
    
    public ListDialog(String title, int flags)
    {
        listView = new ListView(TalnolorActivity.activity);
        listView.setBackgroundResource(R.color.transparent);
        TalnolorActivity.activity.runOnUiThread(new SimpleListDialogInitializer(this, title, this, this));
    }

    public ListDialog(String title, int flags, String items[], BitmapHolder bitmaps[])
    {
        listView = new ListView(TalnolorActivity.activity);
        listView.setBackgroundResource(R.color.transparent);
        TalnolorActivity.activity.runOnUiThread(new ItemListDialogInitializer(this, title, this, this, items, bitmaps));
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public String getItem(int n)
    {
        // Vector throws ArrayIndexOutOfBoundsException when n is outside 0..size-1.
        return (String)entries.elementAt(n);
    }

    public void addItem(String s, BitmapHolder bitmapholder)
    {
        entries.addElement(s);
        // Only the string is stored, and the whole adapter is rebuilt for each added item.
        updateList();
    }

    public void selectIndex(int n, boolean selected)
    {
        // A call with selected false leaves the current index unchanged.
        if(selected)
        {
            selectedIndex = n;
            listView.setSelection(n);
        }
    }
    
    @Override
    public View getView()
    {
        return null;
    }

    @Override
    public Dialog createDialog()
    {
        return dialog;
    }

    final void updateList()
    {
        String list[] = new String[entries.size()];
        entries.copyInto(list);
        listView.setAdapter(new ArrayAdapter(TalnolorActivity.activity, R.layout.hacon_simple_list_item, list));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // ArrayAdapter reports each row's position as its id, so this is the row index.
        selectedIndex = (int)id;
        SelectionListener selectionlistener = getListener();
        if(selectionlistener != null)
        {
            // The listener gets the fixed NO_SELECTION choice; the picked row is available only
            // through getSelectedIndex.
            selectionlistener.onSelected(NO_SELECTION, this);
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // Cancelling hands off to BasePanel's activateSelected, and only when a selection listener
        // is set.
        if(getListener() != null)
        {
            activateSelected();
        }
    }

    @Override
    public BasePanel getScreen()
    {
        return this;
    }
}
