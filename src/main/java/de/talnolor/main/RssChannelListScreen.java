/*
 * Shows the channel list as a refresh row followed by one row per channel, row k mapping to
 * channels element k-1. A refresh opens a progress dialog, and run() then downloads a channel list
 * from the URL in the config texts; the parser hands each entry to startSearch, which appends it
 * to channels. run() then walks the channels to load, number, update and save each one, dropping
 * those that fail. Subscribing goes through a confirmation alert whose answer reaches onRefresh,
 * which saves and calls restartTimer; unsubscribing saves at once. The first resume with no stored
 * channels starts a download on its own.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Displays the list of possible or subscribed RSS channels.
 */
public final class RssChannelListScreen extends ContentScreen implements de.talnolor.android.ui.SelectionListener, RequestListener, SearchCallback, RefreshListener, SelectionListener, Runnable {
    /**
     * List of possible channels.
     */
    private Vector channels = new Vector() ;
    /**
     * Set by startSearch when an entry lacks id or link; run() turns it into a list parse error,
     * and only cancel() clears it again.
     */
    private boolean parseFailed ;
    private Choice subscribeCommand = new Choice(Localizer.getText("RSS_ABONNIEREN"), Talnolor.okIcon, 2);
    private Choice unsubscribeCommand = new Choice(Localizer.getText("RSS_ABBESTELLEN"), Talnolor.okIcon, 2);
    private Choice refreshCommand = new Choice(Localizer.getText("CMD_CR_UPDATE"), Choice.DEFAULT_ICON, 2);
    private BasePanel parent;
    private ProgressRequestDialog connection = null ;

    /**
     * Creates a new view with a set of RSS channels to choose from.
     */
    public RssChannelListScreen(BasePanel parent) {
        AppHelper.dispatchCommand(refreshCommand, new MultiImage("options", "REFRESH"));
        this.parent = parent;
        addItem(backCommand);
        addItem(okCommand);
        addItem(refreshCommand);
        addItem(subscribeCommand);
        addItem(unsubscribeCommand);
        setListener(this);

        showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText(Localizer.getText("NEWS_FEED"))));

        // Starts from the stored channels so the list can be shown before any download.
        channels = RssChannel.loadAll();
    }

    /**
     * Called after the contents of the screen have been changed to cause
     * a fresh rendering.
     */
    private void refreshView() {
        // Remembers the selection, with 0 used when nothing is selected, and restores it after the
        // rows are replaced if it is still in range.
        int selectedIndex = getSelectedIndex() ;
        if (selectedIndex < 0) selectedIndex = 0 ;

        Vector itemVector = new Vector() ;

        ItemRow refreshRow = new ItemRow(Localizer.getText("CMD_CR_UPDATE"), Localizer.getText("RSS_UPDATE_CHANNELS_HELP"));
        refreshRow.setStyle("TA_NEXT");
        itemVector.addElement(refreshRow);

        for (int i = 0; i < channels.size(); i ++) {
            RssChannel rc = (RssChannel) channels.elementAt(i);
            ItemRow row = rc.toDisplayItem();

            // Same positional styling as the detail screen: one channel gets TA_LIST_BUTTON,
            // otherwise the first is TOP, the last LAST and the rest MEMBER.
            if (channels.size() == 1)
                row.setStyle("TA_LIST_BUTTON");
            else
                if (i == 0)
                    row.setStyle("TA_LIST_TOP");
                else if (i == channels.size() - 1)
                    row.setStyle("TA_LIST_LAST");
                else
                    row.setStyle("TA_LIST_MEMBER");

            itemVector.addElement(row);
        }

        ItemRow[] items = new ItemRow[itemVector.size()];
        itemVector.copyInto(items);

        showItems(items);

        if (selectedIndex < getItemCount()) selectItem(selectedIndex);
    }

    public void onSelected(Choice selectedItem, BasePanel browser) {
        if (selectedItem.equals(backCommand)) {
            AppHelper.pushPageDefault(parent, this, 9);
        }
        else if (selectedItem.equals(subscribeCommand)) {
            // Row 0 is the refresh row, so only rows from 1 on map to a channel, at index row-1.
            if (getSelectedIndex() >= 1) {
                RssChannel rc = (RssChannel) channels.elementAt(getSelectedIndex()-1);
                // Locked or already subscribed channels ignore the command; the alert id is the
                // channel index, which onRefresh uses to find the channel, so channels must keep
                // its order until the answer arrives.
                if (!rc.getLocked() && !rc.getSubscribed()) {
                    // confirm the request
                    AlertDialogView dialog = new AlertDialogView(this,
                            Localizer.getText("RSS_CHANNEL_SUBSCRIBE_FRAGE"), getSelectedIndex()-1);
                    AppHelper.showScreen(dialog);
                }
            }
        }
        else if (selectedItem.equals(unsubscribeCommand)) {
            if (getSelectedIndex() >= 1) {
                RssChannel rc = (RssChannel) channels.elementAt(getSelectedIndex()-1);
                // Locked channels cannot be unsubscribed; the channel stays listed and only its
                // stored subscription changes.
                if (!rc.getLocked() && rc.getSubscribed()) {
                    // cancel subscription
                    rc.setSubscribed(false);
                    // A failed save restores the subscription and reports the error; the list is
                    // redrawn from the in-memory state.
                    rc.purge(false);

                    try {
                        rc.save(true);
                    } catch (Exception e) {
                        rc.setSubscribed(true);
                        AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 0));
                    }

                    refreshView();
                }
            }
        }
        else if (selectedItem.equals(refreshCommand)) {
            // refresh all listed channels
            onSelect2(0);
        }
        else if (selectedItem.equals(okCommand)) {
            // pass along event to selected item
            if (getSelectedIndex() == 0) {
                // all channels should be updated
                this.onSelect2(0);
            }
            else {
                // pass along the event to the selected channel
                RssChannel rc = (RssChannel) channels.elementAt(getSelectedIndex()-1);
                // OK on an unsubscribed channel acts like the subscribe command, so it asks for
                // confirmation unless the channel is locked, in which case nothing happens.
                if (rc.getSubscribed()) {
                    RssChannelDetailScreen rcdv = new RssChannelDetailScreen(this, rc);
                    AppHelper.pushPageDefault(rcdv, this, 7);
                }
                else onSelected(subscribeCommand, this);
            }
        }
    }

    /**
     * Runs one task on a new thread, which ends with it, so the download starts away from the
     * calling thread.
     */
    private void restartTimer() {
        new Thread(new ThreadedTimerTask(this, 1)).start();
    }

    /**
     * Opens the progress dialog that downloads the channel list and
     * refreshes all channels.
     * @param itemIndex This parameter is ignored for this type of screen.
     */
    public void onSelect2(int itemIndex) {
        // Only opens the dialog; the download itself is done in run(), which reads connection as
        // its first step.
        connection = new ProgressRequestDialog(Localizer.getText("NEWS_FEED_INET_ACCESS"), this, this, 0);
        AppHelper.showScreen(connection);
    }

    public void run() {
        connection.setSelection(2);

        // Without a configured list URL an error is shown and channels is left as it was.
        String url = (String) Localizer.loadTexts("config").get("RSS_CHANNEL_LIST_URL");
        if (url == null) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("RSS_ERR_RSS_LIST"), this, 0));
            connection = null ;
            return ;
        }

        try {
            XmlStreamParser xml = new XmlStreamParser(this);
            // Each parsed element goes to startSearch; a missing id or link only sets parseFailed,
            // which is raised here as a generic failure once parsing ends.
            xml.parse(HttpLoader.fetch(url, connection));
            if (parseFailed) throw new Exception() ;
        } catch (NetworkException e) {
            AppHelper.showScreen(e.buildErrorDialog(this, 0));
            connection = null ;
            return ;
        } catch (Exception e) {
            // Any non-network failure, including parseFailed, reloads the stored channels so
            // entries from the failed parse are discarded.
            channels = RssChannel.loadAll();
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("RSS_ERR_RSS_LIST_PARSE"), this, 0));
            connection = null ;
            return ;
        }

        connection.setMode(1);
        connection.setSelection(channels.size());

        // Holds only the latest error of this run; earlier errors are overwritten and never shown.
        ScreenProvider lastErrorDialog = null ;
        // removed channels keep the index, so it is only advanced for kept ones
        for (int i = 0; i < channels.size(); ) {
            // When the dialog reports isEnabled the loop stops early, channels are reloaded from
            // storage, and no redraw or removeUnlisted happens.
            if (connection.isEnabled()) {
                channels = RssChannel.loadAll() ;
                return ;
            }

            RssChannel rc = (RssChannel) channels.elementAt(i);

            try {
                // Stored state is loaded first and any failure is ignored.
                rc.load(false) ;
            } catch (Exception e) {}

            // Order is the 1-based current index, so a channel removed earlier shifts every later
            // channel's order down by one.
            rc.setOrder(i + 1);

            // Only locked or subscribed channels are downloaded; the others are still saved with
            // their new order.
            if (rc.getLocked() || rc.getSubscribed()) {
                try {
                    rc.update(connection);
                }
                catch (NetworkException e) {
                    // On a network error the stored copy is loaded again and unread items
                    // recounted, keeping the channel; if that load fails the channel is dropped
                    // instead.
                    try {
                        rc.load(true) ;
                        rc.countUnread() ;
                    } catch (Exception ex) {
                        channels.removeElementAt(i) ;
                        continue ;
                    }
                    finally {
                        // The finally block runs on both paths, so a dropped channel still records
                        // its network error.
                        e.setErrorMessage(rc.getChannelId() + ": " + e.getErrorMessage()) ;
                        lastErrorDialog = e.buildErrorDialog(this, 0) ;
                    }
                    // A kept channel skips the save below and moves on to the next index.
                    i++ ;
                    continue ;
                }
                catch (OutOfMemoryError e) {
                    // Running out of memory ends the whole refresh without removeUnlisted or a
                    // redraw.
                    AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("ERR_HC_NOMEMORY"), this, 1));
                            connection = null ;
                    return ;
                }
                catch (Exception e) {
                    // Any other update failure drops the channel and leaves the index unchanged,
                    // so the next channel moves into this slot.
                    channels.removeElementAt(i) ;
                    lastErrorDialog = new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("RSS_ERR_RSS_PARSE") + ": " + rc.getChannelId(),  this, 0) ;
                    continue ;
                }
            }

            try {
                // A failed save drops the channel as well, in the same way as a failed update.
                rc.save(true) ;
            } catch (Exception e) {
                // show a message
                channels.removeElementAt(i) ;
                lastErrorDialog = new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"),  this, 0) ;
                continue ;
            }

            // i+1 is the number of channels kept so far, since every earlier entry was kept, e.g.
            // 3 after the third kept channel.
            connection.setMode(i+1);
            i++ ;
        } // for channels

        // Receives the channels that survived the loop, in their new order.
        RssChannel.removeUnlisted(channels);
        connection.setMode(2);
        connection.reset();
        refreshView();
        // If any error occurred, the last one is shown instead of returning to this screen.
        if (lastErrorDialog != null) AppHelper.showScreen(lastErrorDialog);
        else
            AppHelper.pushPageDefault(this, this, 9);
        connection = null ;
    }

    protected void onResume() {
        super.onResume();
        refreshView();

        // Only the first resume, and only with no stored channels, starts a download; later
        // resumes just redraw.
        if (channels.size() == 0 && firstLoad) restartTimer();
        firstLoad = false;
    }

    private boolean firstLoad = true;

    /**
     * Empties channels and clears parseFailed, the two fields that startSearch writes.
     */
    public void cancel() {
        channels.removeAllElements();
        parseFailed = false ;
    }

    public boolean startSearch(String where, Hashtable keyValuePairs, boolean moreLeaves, String preAnswer) {
        // Only "newschannel" elements create channels; the entry is appended even when id or link
        // is missing and parseFailed is set. A "fixed" value of exactly "true" locks the channel,
        // any other value or none leaves it unlocked, and the icon is optional.
        if (where != null && where.equals("newschannel")) {

            // add a channel entry to the list
            RssChannel rc = new RssChannel("", "", "");

            String channelId = (String) keyValuePairs.get("id") ;
            if (channelId != null) rc.setChannelId(channelId) ;
            else parseFailed = true ;

            String channelLocked = (String) keyValuePairs.get("fixed") ;
            if (channelLocked != null)
                rc.setLocked(channelLocked.equals("true")) ;
            else rc.setLocked(false) ;

            String channelUrl = (String) keyValuePairs.get("link") ;
            if (channelUrl != null) rc.setFeedUrl(channelUrl) ;
            else parseFailed = true ;

            String channelIcon = (String) keyValuePairs.get("icon");
            if (channelIcon != null) rc.defaultImageUrl = channelIcon ;
            channels.addElement(rc) ;
        }

        return false ;
    }

    public void onFinished() {
        invalidateOnUiThread();
    }

    /**
     * Returns to this screen first; when confirmed, dialogId is the channel index given by the
     * subscribe alert. A failed save removes that channel only from the in-memory list and shows
     * an error, while success calls restartTimer.
     */
    public void onRefresh(boolean confirmed, int dialogId) {
        AppHelper.pushPageDefault(this, this, 9);
        if (confirmed) {
            RssChannel rc = (RssChannel) channels.elementAt(dialogId);
            rc.setSubscribed(true);

              try {
                  rc.save(true);
              } catch (Exception e) {
                  // show a message
                  channels.removeElementAt(dialogId) ;

                  AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this, 0));
                  connection = null ;
                  return ;
              }

            // restart with downloading and parsing everything
            restartTimer();
        }
    }

    public boolean confirm(int dialogID, String buttonLabel) {
        return false;
}


    /**
     * Value 0 shows this screen again, 1 returns to the parent, and any other value is ignored.
     */
    public void onSelect(int where) {
        switch (where) {
        case 0:
            AppHelper.pushPageDefault(this, this, 9);
            break;
        case 1:
            AppHelper.pushPageDefault(parent, this, 9);
            break;
        }
    }

}
