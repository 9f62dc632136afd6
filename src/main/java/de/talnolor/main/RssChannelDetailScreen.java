/*
 * Shows one RSS channel's news as a list with a refresh row at the top and, for unlocked channels,
 * an unsubscribe row at the bottom, so list row k maps to channel item k-1. Choosing the refresh
 * row or the refresh command opens a progress dialog, and run() then updates the channel through
 * that dialog, saves it and redraws, or shows an error dialog and calls load(true) and save(true)
 * on failure. Marking all items read, or choosing a single item, marks items seen and saves at
 * once. The unsubscribe alert's answer arrives in onRefresh, which unsubscribes, purges and saves
 * before returning to the parent list.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;

import java.util.Vector;

/**
 * Displays a list of news for one RSS channel.
 */
public final class RssChannelDetailScreen extends ContentScreen implements SelectionListener, RequestListener, RefreshListener, Runnable {
    private RssChannel channel;
    /**
     * Progress dialog of the running update; run() reads it at once and sets it to null on every
     * way out, so run() needs restartTimer to have stored it first.
     */
    private ProgressRequestDialog connection = null ;
    private Choice refreshCommand = new Choice(Localizer.getText("CMD_CR_UPDATE"), Choice.DEFAULT_ICON, 2);
    private Choice markReadCommand = new Choice(Localizer.getText("RSS_MARK_ALL_READED"), Choice.DEFAULT_ICON, 3);
    private BasePanel parent;

    public RssChannelDetailScreen(BasePanel parent, RssChannel channel) {
        AppHelper.dispatchCommand(refreshCommand, new MultiImage("options", "REFRESH"));
        AppHelper.dispatchCommand(markReadCommand, new MultiImage("options", "READ"));
        this.parent = parent;
        this.channel = channel;

        addItem(backCommand);
        addItem(okCommand);
        addItem(refreshCommand);
        addItem(markReadCommand);

        // Routes this screen's own command selections to onSelected.
        setListener(this);
        if (this.channel.getImage() != null) {
            showItem(new ItemRow(new MultiImage(this.channel.getImage()),
                    this.channel.getTitle(), this.channel.getDescription()));
        }
        else {
            showItem(new ItemRow(this.channel.getTitle(), this.channel.getDescription()));
        }

        // Builds the first list; onResume rebuilds it each time the screen comes back.
        refreshView();
    }

    /**
     * Called after the contents of the screen have been changed to cause
     * a fresh rendering.
     */
    private void refreshView() {
        // Row 0 is always the refresh row, rows 1..n are the n channel items and, for an unlocked
        // channel, row n+1 is the unsubscribe row; onSelected and unsubscribeLast depend on this
        // layout.
        Vector itemVector = new Vector() ;

        ItemRow refreshRow = new ItemRow(Localizer.getText("CMD_CR_UPDATE"), Localizer.getText("RSS_UPDATE_NEWS_HELP"));
        refreshRow.setStyle("TA_NEXT");
        itemVector.addElement(refreshRow);

        for (int i = 0; i < channel.getItemCount(); i ++) {
            RssItem ri = channel.getItem(i);
            ItemRow row = ri.toDisplayItem();

            // Style follows position so the items render as one group, e.g. with three items they
            // get TA_LIST_TOP, TA_LIST_MEMBER and TA_LIST_LAST; a single item gets TA_LIST_BUTTON.
            if (channel.getItemCount() == 1)
                row.setStyle("TA_LIST_BUTTON");
            else
                if (i == 0)
                    row.setStyle("TA_LIST_TOP");
                else if (i == channel.getItemCount() - 1)
                    row.setStyle("TA_LIST_LAST");
                else
                    row.setStyle("TA_LIST_MEMBER");

            itemVector.addElement(row);
        }

        // Locked channels get no unsubscribe row, which is why onSelected checks getLocked before
        // treating the last row as unsubscribe.
        if (!channel.getLocked()) {
            ItemRow deleteRow = new ItemRow(Localizer.getText("RSS_ABBESTELLEN"), Localizer.getText("RSS_ABBESTELLEN_HELP"));
            deleteRow.setStyle("TA_NEXT");
            itemVector.addElement(deleteRow);
        }

        ItemRow[] items = new ItemRow[itemVector.size()];
        itemVector.copyInto(items);

        showItems(items);
    }

    /**
     * Opens the progress dialog for a channel update and keeps it in connection, passing this
     * screen as both listener and Runnable.
     */
    private void restartTimer() {
        connection = new ProgressRequestDialog(Localizer.getText("NEWS_FEED_INET_ACCESS"), this, this, 0);
        AppHelper.showScreen(connection);
    }

    public void run() {
        connection.setSelection(2);

        try {
            // Any failure here leaves the rest of run() unexecuted, so the save and redraw below
            // happen only after a successful update.
            channel.update(connection);
        }
        catch (NetworkException e) {
            // Prefixes the channel id so the error dialog shows which channel failed, as "id:
            // message".
            e.setErrorMessage(channel.getChannelId() + ": " + e.getErrorMessage());
            AppHelper.showScreen(e.buildErrorDialog(this, 0));
            // try to load the channel again
            try {
                connection = null ;
                channel.load(true);
                channel.save(true);
            } catch (Exception e1) {}
            return ;
        }
        catch (OutOfMemoryError e) {
            // Unlike the other failures, running out of memory does not call load and save again
            // on the channel.
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("ERR_HC_NOMEMORY") + ": " + channel.getChannelId(), this, 1));
            connection = null ;
            return ;
        }
        catch (Exception e) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("RSS_ERR_RSS_PARSE") + ": " + channel.getChannelId(), this, 0));
            // try to load the channel again
            try {
                connection = null ;
                channel.load(true);
                channel.save(true);
            } catch (Exception e1) {}
            return ;
        }

        connection.setMode(1);
        try {
            // A failed save calls purge(false) on the channel and ends the run without redrawing
            // or returning to this page.
            channel.save(true);
        } catch (Exception e) {
            channel.purge(false);
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 1));
            connection = null ;
            return ;
        }

        connection.setMode(2);
        connection.reset();
        // Redraws through the UI thread before showing this screen again, since the channel's
        // items may have changed.
        invalidateOnUiThread();
        AppHelper.pushPageDefault(this, this, 9);
        connection = null ;
    }

    /**
     * Row 0 on OK starts an update; any other row is either the unsubscribe row or an item at
     * index row-1.
     */
    public void onSelected(Choice selectedItem, BasePanel parent) {
        if (selectedItem.equals(backCommand)) {
            // Recounts unread items before leaving, so items marked seen here are reflected in the
            // channel's count.
            channel.countUnread();
            AppHelper.pushPageDefault(this.parent, this, 9);
        }
        else if (selectedItem.equals(okCommand)) {
            if (getSelectedIndex() == 0) {
                // refresh all news of this channel
                restartTimer();
            }
            else {
                // the last item is the unsubscribe line; only present for channels that are not locked
                if (!channel.getLocked() && getSelectedIndex() == getItemCount() - 1) {
                    // The answer comes back through onRefresh, which ignores the dialog id.
                    AlertDialogView dialog = new AlertDialogView(this,
                            Localizer.getText("RSS_CHANNEL_UNSUBSCRIBE_FRAGE"), 0);

                    AppHelper.showScreen(dialog);
                }
                else unsubscribeLast();
            }
        }
        else if (selectedItem.equals(refreshCommand)) {
            // refresh all news of this channel
            restartTimer() ;
        }
        else if (selectedItem.equals(markReadCommand)) {
            // mark all news as read
            for (int i = 0; i < channel.getItemCount(); i ++) {
                // Every item is marked seen in memory before a single save; if that save fails the
                // marks stay in memory but the list is not redrawn.
                RssItem item = channel.getItem(i);
                channel.markSeen(item);
            }

            try {
                channel.save(true);
            } catch (Exception e) {
                // show a message
                AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 1));
                connection = null ;
                return ;
            }

            refreshView();
        }
    }

    /**
     * Marks the item at the selected row minus one as seen, saves the channel, then shows the
     * item's title in bold above its description in a message dialog.
     */
    private void unsubscribeLast() {
        // mark the selected item as read and show it
        if (channel.getItemCount() == 0) return ;
        // Nothing is marked or saved when there is no item for the selected row.
        if (channel.getItem(getSelectedIndex()-1) == null) return ;
        RssItem item = channel.getItem(getSelectedIndex()-1) ;
        channel.markSeen(item) ;

        try {
            channel.save(true) ;
        } catch (Exception e) {
            // show a message
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 1));
            connection = null ;
            return ;
        }

        AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_INFO"), (item != null) ? "<b>" + item.getTitle() + "</b><br><br>" + item.getDescription() : "" , item.getImage(), this, 0));
    }

    /**
     * Keeps the selected row across the rebuild when it still exists, e.g. row 3 stays selected
     * only if the new list has at least four rows.
     */
    protected void onResume() {
        int selected = getSelectedIndex();
        refreshView();
        super.onResume();

        if (selected < getItemCount())
            selectItem(selected);
    }

    public void onRefresh(boolean confirmed, int dialogId) {
        if (confirmed) {
            // On confirm the channel is unsubscribed and purged, a failed save keeps it subscribed
            // and shows an error, and the user returns to the list.
            channel.setSubscribed(false);
            channel.purge(false);
            try {
                // If saving fails only the subscribed flag is set back; the user stays here and
                // sees an error instead of returning to the parent list.
                channel.save(true);
            } catch (Exception e) {
                channel.setSubscribed(true);
                AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 1));
                return ;
            }
            AppHelper.pushPageDefault(parent, this, 9);
        }
        else AppHelper.pushPageDefault(this, this, 9);
    }

    public boolean confirm(int dialogID, String buttonLabel) {
        return false;
    }

    /**
     * Value 0 shows this screen again, 1 returns to the parent list, and any other value does
     * nothing.
     */
    public void onSelect(int where) {
        switch (where) {
        case 0:
            AppHelper.pushPageDefault(this, null, 9);
            break;
        case 1:
            AppHelper.pushPageDefault(parent, this, 9);
            break;
        }
    }
}
