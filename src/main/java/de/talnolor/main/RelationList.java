/*
 * Keeps a local store of downloaded relations, each an origin and destination pair with its
 * timetable data, and shows them as a selectable, filterable list page. saveRelation writes the
 * data into its own record store and enters a key in the relationlist store built from both names
 * and a day range. When the store is over its limit, saveRelation also removes the oldest unmarked
 * entry. Lookups such as findRelationIn pick the best key for a day from a static index that is
 * rebuilt after every save or delete. The page builds its rows on a background thread through
 * run(), and the command handlers steer it by setting task before starting that thread. Bit flags
 * in relationtypes mark special relations and their stations, and lastModified records the time of
 * every change.
 */
package de.talnolor.main;

import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Commands on the UI thread only choose a job in task and start a new thread on this object. run()
 * then does the store work and brings the page back, so deletes and list builds stay off the UI
 * thread.
 */
public class RelationList extends de.talnolor.ui.InputPage implements de.talnolor.android.ui.SelectionListener, RequestListener, RefreshListener,
        Runnable {
    /**
     * All rows built by loadItems in display order, group header rows included; filterItems always
     * filters from this full set. Null means the list has not been built yet, which onResume uses
     * to start loading.
     */
    private ItemRow[] items4 = null;
    /**
     * True while a load or delete job runs; item commands in onSelected are ignored until
     * loadItems clears it.
     */
    private boolean loading = true;
    /**
     * Relation key handed to the background job for delete (task 1) or info (task 5); run() clears
     * it after use.
     */
    private String pendingRelation = null;
    /**
     * Job selector read by run(): 1 delete one, 2 delete all, 3 delete expired, 4 load, 5 info, 6
     * and 7 update all relations in two ways.
     */
    private int task;
    private final int modeRelations = 1;
    private final int modeSortByName = 2;
    private final int modeSortByMoment = 3;
    private final int modeSortByDate = 4;
    /**
     * modeSortByStart, modeSortByDest and modeSortByCount are the task numbers 5, 6 and 7 that
     * run() switches on.
     */
    private final int modeSortByStart = 5;
    private final int modeSortByDest = 6;
    private final int modeSortByCount = 7;
    /**
     * Page that Back returns to; onSelected swaps it briefly for a new ConnectionRequestScreen
     * when a relation is assumed.
     */
    private de.talnolor.android.ui.BasePanel parent = null;
    /**
     * Shared by all instances: maps the joined origin and destination names to a Vector of every
     * stored key for that pair. Null forces a rebuild from the relationlist store on the next
     * lookup.
     */
    private static Hashtable relationIndex = null;
    private de.talnolor.android.ui.Choice assumeCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_ASSUME"), Talnolor.ITEM, 2);
    private de.talnolor.android.ui.Choice infoCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_INFO"), Talnolor.ITEM, 3);
    private de.talnolor.android.ui.Choice timeCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_TIME"), de.talnolor.android.ui.Choice.SCREEN, 4);
    private de.talnolor.android.ui.Choice startCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_START"), de.talnolor.android.ui.Choice.SCREEN, 5);
    private de.talnolor.android.ui.Choice destCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_DEST"), de.talnolor.android.ui.Choice.SCREEN, 6);
    private de.talnolor.android.ui.Choice crUpdateCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_CR_UPDATE"), Talnolor.ITEM, 7);
    private de.talnolor.android.ui.Choice crUpdateAllCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_CR_UPDATEALL"),
            de.talnolor.android.ui.Choice.SCREEN, 7);
    private de.talnolor.android.ui.Choice deleteCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_DELETE"), Talnolor.ITEM, 8);
    private de.talnolor.android.ui.Choice deleteOutOfDateCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_DELETEOUTOFDATE"), de.talnolor
            .android.ui.Choice.SCREEN, 9);
    private de.talnolor.android.ui.Choice deleteAllCommand = new de.talnolor.android.ui.Choice(Localizer.getText("CMD_DELETEALL"),
            de.talnolor.android.ui.Choice.SCREEN, 10);
    /**
     * Time of the last change to any relation store, read through getLastModified. Starts at 1, so
     * it is non-zero before any change.
     */
    private static long lastModified = 1;
    /**
     * Loaded from relsettings: 0 lists relations newest first, 1 groups them under their origin, 2
     * groups them under their destination.
     */
    private int sortOrder;
    /**
     * Dialog that asks how to update all relations; onSelected compares the sending panel with it
     * to route that dialog's answer.
     */
    private de.talnolor.android.ui.ListDialog pendingRequest;

    /**
     * Builds the page in a waiting state, and rows appear only after onResume starts the
     * background load. Grouped orders (non-zero) also turn on inline editing; onSelected only
     * filters and clears input text when sortOrder is non-zero.
     */
    public RelationList(de.talnolor.android.ui.BasePanel parent) {
        this.parent = parent;
        sortOrder = loadSortOrder();
        addItem(backCommand);
        addItem(okCommand);
        addItem(assumeCommand);
        addItem(crUpdateCommand);
        addItem(crUpdateAllCommand);
        addItem(deleteCommand);
        addItem(deleteOutOfDateCommand);
        addItem(deleteAllCommand);
        addItem(infoCommand);
        setListener(this);
        showCurrentItem(new ItemRow(Localizer.getText("AW_MOMENT")));
        if (sortOrder != 0) {
            inlineEdit = true;
        }
        ItemRow i = new ItemRow(new de.talnolor.ui.MultiImage(Talnolor.logoImage), Localizer.getText("RL_REL"));
        i.setMultiLine(true);
        i.setAlignments(new String[]{"B"});
        showItem(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are loaded once per page instance; a resumed page whose items4 is already set keeps
        // its rows.
        if (items4 == null) {
            task = 4;
            new Thread(this).start();
        }
    }

    @Override
    public boolean confirm(int id, String value) {
        return false;
    }

    /**
     * A command was selected in a command bar.
     */
    @Override
    public void onSelected(de.talnolor.android.ui.Choice c, de.talnolor.android.ui.BasePanel d) {
        // Answers from the update-all dialog are handled here and never reach the commands below.
        if (d == pendingRequest) {
            if (c == backCommand) {
                AppHelper.pushPageDefault(this, null, 9);
                pendingRequest = null;
            }
            else if (c == de.talnolor.android.ui.ListDialog.NO_SELECTION) {
                if (pendingRequest.getSelectedIndex() == 0) {
                    task = modeSortByCount;
                }
                else {
                    task = modeSortByDest;
                }
                new Thread(this).start();
                pendingRequest = null;
            }
            return;
        }
        if (c == backCommand) {
            // In a grouped order with filter text present, Back first clears the whole input
            // (caret to the end, then delete everything before it) instead of leaving the page; a
            // second Back returns to parent.
            if (refreshView().length() > 0 && sortOrder != 0) {
                setCaretPosition(Integer.MAX_VALUE);
                deleteBeforeCaret(Integer.MAX_VALUE);
            }
            else {
                AppHelper.pushPageDefault(parent, null, 9);
            }
            return;
        }
        // Grouped orders re-filter the rows from the current input text; in time order the clear
        // command falls through to the plain return below.
        if (c == cmdInputClear && sortOrder != 0) {
            filterItems(refreshView());
            return;
        }
        // Both bulk deletes only ask first; the dialog ids 3 and 2 come back through onRefresh and
        // are used as the task numbers for run().
        if (c == deleteOutOfDateCommand) {
            AppHelper.showScreen((ScreenProvider) new AlertDialogView(this,
                    Localizer.getText("RL_ASK_DELETEOUTOFDATE"), 3));
            return;
        }
        if (c == deleteAllCommand) {
            AppHelper.showScreen((ScreenProvider) new AlertDialogView(this, Localizer.getText("RL_ASK_DELETEALL"),
                    2));
            return;
        }
        // Changing the order saves it and replaces this page with a new RelationList, since rows
        // are built only once per instance in loadItems.
        if (c == timeCommand) {
            saveSortOrder(0);
            AppHelper.pushPageDefault(new RelationList(parent), parent, 7);
            return;
        }
        if (c == startCommand) {
            saveSortOrder(1);
            AppHelper.pushPageDefault(new RelationList(parent), parent, 7);
            return;
        }
        if (c == destCommand) {
            saveSortOrder(2);
            AppHelper.pushPageDefault(new RelationList(parent), parent, 7);
            return;
        }
        if (c == focusCommand) {
            return;
        }
        if (c == cmdInputDone) {
            return;
        }
        if (c == cmdInputClear) {
            return;
        }
        // Item commands need the rows from loadItems, so they are dropped while a job runs.
        if (loading) {
            return;
        }
        ItemRow i = getSelectedItem();
        if (i == null) {
            AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("RL_NOREL"),
                    this, 2));
            return;
        }
        // Group header rows carry no tag, so selecting one acts on the first relation listed under
        // it. Example: with rows [header A, A -> B] and the header selected, the row at index 1 is
        // used.
        if (i.getTag() == null) {
            i = getItem(getSelectedIndex() + 1);
        }
        // parent is saved and restored so that assume fills a fresh ConnectionRequestScreen
        // through openConnection without changing where Back leads. Special relations cannot be
        // assumed.
        if (c == assumeCommand || c == okCommand) {
            de.talnolor.android.ui.BasePanel previous = parent;
            if (c == assumeCommand) {
                if (isSpecial(i.getTag())) {
                    return;
                }
                parent = new ConnectionRequestScreen();
            }
            openConnection(i.getTag());
            parent = previous;
        }
        else if (c == crUpdateCommand) {
            showConnection(i.getTag(), this);
        }
        else if (c == crUpdateAllCommand) {
            // The dialog's answer comes back to onSelected through the pendingRequest branch at
            // the top.
            pendingRequest = new de.talnolor.android.ui.ListDialog(Localizer.getText("CMD_CR_UPDATEALL"), 3);
            pendingRequest.addItem(backCommand);
            pendingRequest.addItem(Localizer.getText("RL_UPDALL_NEXT"), null);
            pendingRequest.addItem(Localizer.getText("RL_UPDALL_CURRENT"), null);
            pendingRequest.setListener(this);
            pendingRequest.selectIndex(0, true);
            AppHelper.showScreenNow(pendingRequest);
        }
        else if (c == deleteCommand) {
            // The key is kept for run() task 1, which deletes it only after onRefresh accepts the
            // confirmation dialog with id 1.
            pendingRelation = i.getTag();
            String s[] = StringUtils.split(i.getTag());
            AppHelper.showScreen((ScreenProvider) new AlertDialogView(this,
                    Localizer.getText("RL_ASK_DELETE1") + s[0] + " -> " + s[1] +
                            Localizer.getText("RL_ASK_DELETE2"), 1));
        }
        else if (c == infoCommand) {
            // A waiting panel is pushed at once; the thread then builds the info text in showInfo
            // and shows it.
            task = modeSortByStart;
            pendingRelation = i.getTag();
            de.talnolor.android.ui.ListPanel pm = new de.talnolor.android.ui.ListPanel(Localizer.getText("RL_REL"));
            pm.addTextEntry(Localizer.getText("AW_MOMENT"));
            AppHelper.pushPageDefault(pm, null, 7);
            new Thread(this).start();
        }
    }

    /**
     * Runs on the background thread. In grouped orders, special relations are first collected
     * apart and merged afterwards, so each lands directly after the last row of an existing group
     * with the same title. If no such group exists, the row is sorted in normally. Header rows
     * collected for special relations are dropped when their group already exists.
     */
    private void loadItems() {
        Vector v = new Vector();
        Vector v2 = new Vector();
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        boolean addSpecial = sortOrder == 2 || sortOrder == 1;
        Enumeration e = s.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!addSpecial || !isSpecial(key)) {
                addRelationItem(v, key);
            }
            else {
                addRelationItem(v2, key);
            }
        }
        for (int i = 0; i < v2.size(); i++) {
            ItemRow m = (ItemRow) v2.elementAt(i);
            // Destination order appends special rows at the end, after all sorted groups.
            if (sortOrder == 2) {
                v.addElement(m);
            }
            else if (sortOrder == 1) {
                int j;
                for (j = v.size() - 1; j >= 0; j--) {
                    ItemRow m2 = (ItemRow) v.elementAt(j);
                    if (m.getTitle().equals(m2.getTitle())) {
                        // Header rows (null tag) and rows tagged "no select" are not copied, so an
                        // existing group keeps its single header.
                        if (m.getTag() != null && !m.getTag().equals("no select")) {
                            v.insertElementAt(m, j + 1);
                        }
                        break;
                    }
                }
                if (j < 0) {
                    insertSorted(v, m);
                }
            }
        }
        items4 = new ItemRow[v.size()];
        v.copyInto(items4);
        // Only time order shows the rows here; grouped orders reset the input text instead.
        if (sortOrder == 0) {
            showItems(items4);
        }
        else {
            setText("");
        }
        showCurrentItem(new ItemRow(Localizer.getText("LIST_INIT")));
        // Set only after items4 is filled, so item commands never see a half-built list.
        loading = false;
        invalidateOnUiThread();
    }

    /**
     * Adds one row for key to v, plus a group header titled with its origin (order 1) or
     * destination (order 2) when v has none yet. Example in order 1 for a key from A to B: a
     * header titled A, then a row " -> B | ..." also titled A, so both sort into group A. Special
     * relations omit the arrow, and time order uses the origin as title and the destination as
     * subtitle.
     */
    private void addRelationItem(Vector v, String key) {
        ItemRow l = null;
        String[] s = StringUtils.split(key);
        String header = null;
        if (sortOrder == 1) {
            header = s[0];
        }
        else {
            header = s[1];
        }
        int j;
        // Linear search; j equals v.size() only when no row of v has this title.
        if (sortOrder == 1 || sortOrder == 2) {
            for (j = 0; j < v.size(); j++) {
                ItemRow l2 = (ItemRow) v.elementAt(j);
                if (l2.getTitle().equals(header)) {
                    break;
                }
            }
            if (j == v.size()) {
                ItemRow l2 = new ItemRow(header);
                l2.setTitle(header);
                insertSorted(v, l2);
            }
        }
        if (sortOrder == 1) {
            String text = " ";
            if (!isSpecial(key)) {
                text = " -> ";
            }
            text += s[1] + " | " + getSecondName(key);
            l = new ItemRow(text);
            l.setAlignments(new String[]{"  "});
            l.setTitle(header);
        }
        else if (sortOrder == 2) {
            String text = " <- " + s[0] + " | " + getSecondName(key);
            l = new ItemRow(text);
            l.setAlignments(new String[]{"  "});
            l.setTitle(header);
        }
        else {
            String text = s[0];
            l = new ItemRow(text);
            text = "";
            if (!isSpecial(key)) {
                text += " -> ";
            }
            text += s[1] + " | " + getSecondName(key);
            l.setSubtitle(text);
        }
        l.setTag(key);
        insertSorted(v, l);
    }

    /**
     * Binary search for the first position whose row compareItems places after m, so v must
     * already be in that order; m goes after rows that compare equal. Example in time order:
     * timestamps [900, 500, 100] and m at 500 give position 2.
     */
    private void insertSorted(Vector v, ItemRow m) {
        int lowPos = 0;
        int highPos = v.size();
        while (lowPos != highPos) {
            int middlePos = (lowPos + highPos) / 2;
            ItemRow m2 = (ItemRow) v.elementAt(middlePos);
            if (!compareItems(m2, m)) {
                lowPos = middlePos + 1;
            }
            else {
                highPos = middlePos;
            }
        }

        v.insertElementAt(m, lowPos);
    }

    /**
     * Returns true when m belongs after m2. Time order compares the stored last-use times (value
     * field 2), so newer rows come first. Grouped orders compare titles case-insensitively and
     * then the other place name; header rows have an empty one, so they come before their group's
     * entries.
     */
    private boolean compareItems(ItemRow m, ItemRow m2) {
        if (sortOrder != 1 && sortOrder != 2) {
            return Long.parseLong(getPart(m.getTag(), 2)) < Long.parseLong(getPart(m2.getTag(), 2));
        }
        else {
            String t1 = m.getTag();
            boolean cityMode = sortOrder == 1;
            String s1 = m.getTitle();
            String s2 = "";
            if (t1 != null && !t1.equals("no select")) {
                String h[] = StringUtils.split(t1);
                s2 = cityMode ? h[1] : h[0];
            }
            String t2 = m2.getTag();
            String s3 = m2.getTitle();
            String s4 = "";
            if (t2 != null && !t2.equals("no select")) {
                String h[] = StringUtils.split(t2);
                s4 = cityMode ? h[1] : h[0];
            }
            // Example: header A (empty name) against row A -> B has equal titles, and "" sorts
            // before B, so the result is false and the header stays in front.
            if (StringUtils.compareIgnoreCase(s1, s3) <= 0 && (!s1.equals(s3) || StringUtils.compareIgnoreCase(s2, s4) <= 0)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Saves a relation to the local storage.
     */
    public static void saveRelation(Location2 from, Location2 to, byte[] bytes) throws de.talnolor.android.rms.StorageException {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        ResourceReader res = new ResourceReader(bytes);
        // findRelationIn reads the key's last two fields as the first and last day the data
        // covers. Saving the same pair and range again replaces the old entry and its data.
        String key = buildKey(from, to, res.getOffsetCount(), res.getSubCount());
        if (s.contains(key)) {
            deleteRelation(key);
        }
        de.talnolor.ui.RecordStoreCache settings = de.talnolor.ui.RecordStoreCache.open("relsettings");
        // Record store names count up from R1 using lastIndex in relsettings; the index is written
        // only after the entry is stored.
        int i = 1;
        if (settings.getString("lastIndex") != null) {
            i = Integer.parseInt(settings.getString("lastIndex")) + 1;
        }
        String newKey = "R" + i;
        de.talnolor.android.rms.RecordStore r = de.talnolor.android.rms.RecordStore.open(newKey, true);
        // The payload goes in first and an empty record after it; readData reads record id 1.
        r.addRecord(bytes, 0, bytes.length);
        byte empty[] = new byte[0];
        r.addRecord(empty, 0, empty.length);
        r.close();
        // Stored value fields, read back by getPart: 0 record store name, 1 empty second name, 2
        // last-use time in milliseconds, 3 request hash matched by removeOldestRelation and
        // isValidFor.
        String data[] = new String[4];
        data[0] = newKey;
        data[1] = "";
        data[2] = String.valueOf(new TalnolorDateTime().getMillis());
        // Indexed data hashes a request built with only the destination name; other data hashes
        // one built with the full destination location.
        if (res.isIndexed()) {
            TripRequest req = new TripRequest(from, to.getName(), null);
            req.setComplete(false);
            ChannelFeedManager.applyFeedSettings(req, res);
            data[3] = req.getHashKey();
        }
        else {
            TripRequest req = new TripRequest(from, to, null);
            req.setComplete(false);
            ChannelFeedManager.applyFeedSettings(req, res);
            data[3] = req.getHashKey();
        }
        // A type 99 destination marks the relation, and its origin name, as special in
        // relationtypes; openConnection rebuilds such a type 99 destination when the relation is
        // opened.
        if (to != null && to.getType() == 99) {
            markAsSpecial(key);
            if (from != null) {
                markAsSpecial(from.getName());
            }
        }
        s.put(key, StringUtils.join(data));
        settings.put("lastIndex", String.valueOf(i));
        // lastModified is set before the index rebuild and the size check, which may delete the
        // oldest entry.
        lastModified = new TalnolorDateTime().getMillis();
        buildIndex(new ContextHolder(Talnolor.instance));
        removeOldestRelation();
    }

    /**
     * Removes the oldest relation from the local storage, if it contains too much relations. Only not marked relation can be deleted.
     */
    private static void removeOldestRelation() {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        try {
            // The limit is MAX_REL from the config plus the fixed favorites; a missing or
            // unparsable setting skips the cleanup entirely.
            int maxSize = Integer.parseInt((String) Talnolor.config.get("MAX_REL")) + FavoritesMenu.getFixedCount();
            if (maxSize >= s.size()) {
                return;
            }
        }
        catch (Exception e) {
            return;
        }
        // Only entries older than now can be picked. The one with the smallest last-use time wins,
        // and at most one entry is removed per call, matching the one entry each save adds.
        long lastMoment = new TalnolorDateTime().getMillis();
        String del = null;
        Enumeration keys = s.keys();
        while (keys.hasMoreElements()) {
            String key = ((String) keys.nextElement());
            String key2[] = StringUtils.split(key);
            TripRequest p = FavoritesMenu.findFavorite(new Location2(key2[0]), new Location2(key2[1]));
            String newHash = getPart(key, 3);
            // A favorite protects an entry only when its hash equals the stored one and it is
            // marked; a favorite for the same stations with other settings does not.
            boolean marked = p != null && p.getHashKey().equals(newHash) && FavoritesMenu.isMarked(p);
            if (!marked) {
                long current = Long.parseLong(getPart(key, 2));
                if (lastMoment > current) {
                    lastMoment = current;
                    del = key;
                }
            }
        }
        if (del != null) {
            deleteRelation(del);
        }
    }

    /**
     * Returns 0 (time order) when no order was ever saved.
     */
    private static int loadSortOrder() {
        int sortOrder = 0;
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache
                .open("relsettings");
        if (s.getString("sortorder") != null) {
            sortOrder = Integer.parseInt(s.getString("sortorder"));
        }
        return sortOrder;
    }

    /**
     * Drops the shared index so that the next lookup rebuilds it from the store.
     */
    public static void restartTimer() {
        relationIndex = null;
    }

    /**
     * Also bumps lastModified, like every other change to the relation stores.
     */
    private static void saveSortOrder(int sortOrder) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache
                .open("relsettings");
        s.put("sortorder", String.valueOf(sortOrder));
        lastModified = new TalnolorDateTime().getMillis();
    }

    /**
     * Matches case-insensitively on titles. Rows whose title starts with the whole text come
     * first, then rows containing every space-separated word, each group in items4 order. Example:
     * "ber li" is no prefix of "Berlin", but both words occur in it, so Berlin joins the second
     * group. In grouped orders, headers and entries share the group title, so they match together.
     */
    private void filterItems(String filterText) {
        ItemRow m;
        Vector v = new Vector();
        Vector v2 = new Vector();
        String sp[] = StringUtils.split(filterText, " ");
        for (int i = 0; i < items4.length; i++) {
            m = items4[i];
            // Empty text keeps every row.
            if (filterText.length() == 0) {
                v.addElement(m);
            }
            else if (m.getTitle().toUpperCase().startsWith(filterText.toUpperCase())) {
                v.addElement(m);
            }
            else {
                boolean found = true;
                for (int j = 0; j < sp.length; j++) {
                    if (m.getTitle().toUpperCase().indexOf(sp[j].toUpperCase()) == -1) {
                        found = false;
                    }
                }
                if (found) {
                    v2.addElement(m);
                }
            }
        }
        for (int i = 0; i < v2.size(); i++) {
            v.addElement(v2.elementAt(i));
        }
        ItemRow items[] = new ItemRow[v.size()];
        v.copyInto(items);
        showItems(items);
        selectItem(0);
    }

    /**
     * Deletes a relation from the list together with its data file and the markers that a relation is a special relation.
     */
    private static void deleteRelation(String key) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        // The record store name is read before the entry is removed, because getPart looks it up
        // in the store by key.
        final String id = getPart(key, 0);
        String[] castr = StringUtils.split(key);
        Location2 orig = StationStore.findStation(castr[0]);
        Location2 dest = StationStore.findStation(castr[1]);
        try {
            // The data store is deleted first; if that fails, the list entry and its type flag are
            // kept.
            de.talnolor.android.rms.RecordStore.delete(id);
            s.remove(key);
            de.talnolor.ui.RecordStoreCache.open("relationtypes").remove(key);
        }
        catch (de.talnolor.android.rms.RecordStoreException e) {
            // the relation stays in the list if its data cannot be deleted
        }
        catch (de.talnolor.android.rms.StorageException e) {
            // the relation stays in the list if its data cannot be deleted
        }
        finally {
            // The flags of both end stations are cleared in every case, and updateSpecialFlags
            // then re-flags the origins of every special relation still stored.
            if (orig != null) {
                de.talnolor.ui.RecordStoreCache.open("relationtypes").remove(orig.getName());
            }
            if (dest != null) {
                de.talnolor.ui.RecordStoreCache.open("relationtypes").remove(dest.getName());
            }
            updateSpecialFlags();
        }
        // The rebuilt index no longer holds the removed key, so later lookups cannot return it.
        buildIndex(new ContextHolder(Talnolor.instance));
        lastModified = new TalnolorDateTime().getMillis();
    }

    /**
     * Deletes every relation that starts or ends at a station with l's name.
     */
    public static void deleteRelationsFor(Location2 l) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        if (!s.isEmpty()) {
            Enumeration keys = s.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                String s2[] = StringUtils.split(key);
                if ((s2[0] != null && s2[0].equals(l.getName()))
                        || (s2[1] != null && s2[1].equals(l.getName()))) {
                    deleteRelation(key);
                }
            }
        }
    }

    /**
     * Deletes the best match for the day again and again until none is left. If the same key comes
     * back, its deletion failed, and the loop stops instead of repeating forever.
     */
    public static void deleteMatchingRelations(Location2 orig, Location2 dest, TalnolorDateTime jd) {
        String del = findRelation(orig, dest, jd);
        while (del != null) {
            RelationList.deleteRelation(del);
            String next = findRelation(orig, dest, jd);
            del = del.equals(next) ? null : next;
        }
    }

    /**
     * Deletes the relations between orig and dest whose last day has passed. Talnolor.openTrip
     * calls it before it looks at the stored relations.
     */
    public static void selectRelation(Location2 orig, Location2 dest) {
        if (orig != null && dest != null) {
            if (relationIndex == null) {
                buildIndex(new ContextHolder(Talnolor.instance));
            }
            String ki = StringUtils.join(new String[]{orig.getName(), dest.getName()});
            Vector v = (Vector) relationIndex.get(ki);
            if (v != null) {
                String[] sp;
                // Only the last day (key field 3) is checked: a relation whose range ends before
                // today's day number is deleted. Example: with range 100 to 130, day 131 deletes
                // it and day 130 keeps it. deleteRelation rebuilds the index into new Vectors, so
                // this loop keeps walking the old list.
                int current = Localizer.dateToDayNumber(new TalnolorDateTime());
                for (int i = 0; i < v.size(); i++) {
                    String key = (String) v.elementAt(i);
                    sp = StringUtils.split(key);
                    if (current > Integer.parseInt(sp[3])) {
                        RelationList.deleteRelation(key);
                    }
                }
            }
        }
    }

    /**
     * Applies the same expiry rule as selectRelation to every stored relation, for the
     * delete-out-of-date job.
     */
    private void deleteExpiredItems() {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        if (!s.isEmpty()) {
            Enumeration keys = s.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                String[] sp = StringUtils.split(key);
                int current = Localizer.dateToDayNumber(new TalnolorDateTime());
                if (current > Integer.parseInt(sp[3])) {
                    deleteRelation(key);
                }
            }
        }
    }

    /**
     * Opens the connections for the selected relation.
     */
    private void openConnection(String key) {
        String castr[] = StringUtils.split(key);
        Location2 orig = StationStore.findStation(castr[0]);
        Location2 dest = StationStore.findStation(castr[1]);
        // Special relations use a placeholder destination of type 99 with id -1 instead of the
        // stored station, matching how saveRelation recognises them.
        if (isSpecial(key)) {
            dest = new Location2(castr[1], "-1");
            dest.setType(99);
        }
        ConnectionRequestScreen cp = null;
        // When parent is not a ConnectionRequestScreen the cast fails, cp stays null and the trip
        // is opened directly.
        try {
            cp = (ConnectionRequestScreen) parent;
        }
        catch (ClassCastException cce) {
        }
        if (cp != null) {
            cp.onLocationSelected(orig, 1);
            cp.onLocationSelected(dest, 2);
            AppHelper.pushPageWithKey(cp, null, "connection", 12);
        }
        else {
            TripRequest p = new TripRequest(orig, dest, null);
            p.setComplete(false);
            Talnolor.openTrip(p, this);
        }
    }

    /**
     * Updates the stored connections of the given relation.
     */
    private static void showConnection(String key, de.talnolor.android.ui.BasePanel parent) {
        TripRequest p;
        String castr[] = StringUtils.split(key);
        Location2 orig = StationStore.findStation(castr[0]);
        Location2 dest = StationStore.findStation(castr[1]);
        // A destination missing from the station store is rebuilt from its name alone.
        if (dest == null) {
            dest = new Location2(castr[1]);
        }

        p = new TripRequest(orig, dest, null);
        p.setComplete(false);

        // ChannelFeedManager is constructed first, so a failure shows its message and returns to
        // parent before any ConnectionRequest starts.
        try {
            new ChannelFeedManager(p);
        }
        catch (Throwable e) {
            AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), e.getMessage(),
                    new RequestCallback(parent, null, 9), 0));
            return;
        }
        new ConnectionRequest(p, parent, 10);
    }

    /**
     * Builds one incomplete TripRequest per stored relation and sends them all in one
     * ConnectionRequest. The first failing ChannelFeedManager aborts the whole update with an
     * error dialog. Mode modeSortByCount passes -10 and 2, and any other mode passes -20 and 1.
     */
    private void showConnections(int i) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        Vector v1 = new Vector();
        if (!s.isEmpty()) {
            Enumeration keys = s.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                String castr[] = StringUtils.split(key);
                Location2 orig = StationStore.findStation(castr[0]);
                Location2 dest = StationStore.findStation(castr[1]);
                if (dest == null) {
                    dest = new Location2(castr[1]);
                }
                TripRequest p = new TripRequest(orig, dest, null);
                p.setComplete(false);
                try {
                    new ChannelFeedManager(p);
                }
                catch (Throwable e) {
                    AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), e
                            .getMessage(), this, 1));
                    return;
                }
                v1.addElement(p);
            }
        }
        if (i == modeSortByCount) {
            new ConnectionRequest(v1, parent, -10, 2);
        }
        else {
            new ConnectionRequest(v1, parent, -20, 1);
        }
    }

    /**
     * Returns value field 1, which saveRelation writes as an empty string.
     */
    private static String getSecondName(String key) {
        return getPart(key, 1);
    }

    /**
     * Finds the best relation for the day and refreshes its last-use time, so it sorts newest and
     * is kept longest by removeOldestRelation. Then it returns the payload, or null when no
     * relation or data is found.
     */
    public static byte[] loadRelationBytes(Location2 orig, Location2 dest, TalnolorDateTime jd) {
        String key = findRelation(orig, dest, jd);
        if (key != null) {
            touchRelation(key);
        }
        return readData(key, 1, new ContextHolder(Talnolor.instance));
    }

    /**
     * Works like loadRelationBytes but uses a caller-supplied context for the lookup and the data
     * access.
     */
    public static byte[] loadRelationData(Location2 orig, Location2 dest, TalnolorDateTime jd, ContextHolder context) {
        String key = findRelationIn(orig, dest, jd, context);
        if (key != null) {
            updateTimestamp(key, context);
        }
        return readData(key, 1, context);
    }

    /**
     * Every split of a key in this class relies on the field order orig, dest, first day, last
     * day.
     */
    private static String buildKey(Location2 orig, Location2 dest, int date, int lastdate) {
        return StringUtils.join(new String[]{orig.getName(), dest.getName(), String.valueOf(date), String.valueOf(lastdate)});
    }

    /**
     * True when any stored relation starts or ends at a station with px's name.
     */
    public static boolean hasRelationWith(Location2 px) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        if (!s.isEmpty()) {
            Enumeration keys = s.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                String plz2[] = StringUtils.split(key);
                if ((plz2[0] != null && plz2[0].equals(px.getName()))
                        || (plz2[1] != null && plz2[1].equals(px.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An incomplete request accepts any found relation. A complete one also needs the stored hash
     * to be absent or equal to its own, so changed request settings count as not covered.
     */
    public static boolean isValidFor(TripRequest tr, TalnolorDateTime jd) {
        String key = findRelation(tr.getStartLocation(), tr.getTargetLocation(), jd);
        if (key != null) {
            if (tr.isComplete()) {
                String ohash = getPart(key, 3);
                if (ohash == null || ohash.equals(tr.getHashKey())) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups every key by its joined origin and destination names; for example, two ranges of A to
     * B end up in one Vector under the A and B pair. The new Hashtable replaces the shared one, so
     * callers still holding an old Vector are unaffected.
     */
    private static void buildIndex(ContextHolder context) {
        relationIndex = new Hashtable();
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open(context, "relationlist");
        Enumeration e = s.keys();
        while (e != null && e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String[] sp = StringUtils.split(key);
            String ki = StringUtils.join(new String[]{sp[0], sp[1]});
            Vector v = (Vector) relationIndex.get(ki);
            if (v == null) {
                v = new Vector();
            }
            v.addElement(key);
            relationIndex.put(ki, v);
        }
    }

    private static String findRelation(Location2 orig, Location2 dest, TalnolorDateTime jd) {
        return findRelationIn(orig, dest, jd, new ContextHolder(Talnolor.instance));
    }

    /**
     * Without an explicit day, today is used, and an out-of-range relation is returned when none
     * covers today; with a day given, only a covering relation is returned. Example: ranges
     * 100-130 and 120-150 both cover day 125, and the second replaces the first because its start
     * is later, so 120-150 is returned.
     */
    private static String findRelationIn(Location2 orig, Location2 dest, TalnolorDateTime jd, ContextHolder context) {
        if (orig == null)
            return null;
        if (dest == null)
            return null;

        if (relationIndex == null) {
            buildIndex(context);
        }
        String ki = StringUtils.join(new String[]{orig.getName(), dest.getName()});
        Vector v = (Vector) relationIndex.get(ki);
        if (v == null)
            return null;

        int d = Localizer.dateToDayNumber(jd == null ? new TalnolorDateTime() : jd);
        String r[];
        int i = 0;
        int matchFirst = 0;
        int matchLast = 0;
        int moreFirst = 0;
        int moreLast = 0;
        String matching = null;
        String more = null;
        while (i < v.size()) {
            r = StringUtils.split((String) v.elementAt(i));
            int f = Integer.parseInt(r[2]);
            int l = Integer.parseInt(r[3]);
            // keep the relation with the latest validity period, separately for valid and other relations
            if (d >= f && d <= l) {
                // A candidate replaces the kept one when its first or its last day is later; the
                // same rule picks among the non-covering ones kept in more.
                if (matchFirst < f || matchLast < l) {
                    matching = (String) v.elementAt(i);
                    matchFirst = f;
                    matchLast = l;
                }
            }
            else if (moreFirst < f || moreLast < l) {
                more = (String) v.elementAt(i);
                moreFirst = f;
                moreLast = l;
            }
            i++;
        }
        return matching != null || jd != null ? matching : more;
    }

    private static void touchRelation(String key) {
        updateTimestamp(key, new ContextHolder(Talnolor.instance));
    }

    /**
     * Rewrites only value field 2 with the current time and keeps the other fields, which moves
     * the relation to the top of the time order and away from removal.
     */
    private static void updateTimestamp(String key, ContextHolder context) {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open(context, "relationlist");
        String r[] = StringUtils.split(s.getString(key));
        r[2] = String.valueOf(new TalnolorDateTime().getMillis());
        s.put(key, StringUtils.join(r));
        lastModified = new TalnolorDateTime().getMillis();
    }

    /**
     * Reads field i of the value stored for key, not of the key itself; an index past the end
     * gives null.
     */
    private static String getPart(String key, int i) {
        String[] r = StringUtils.split(de.talnolor.ui.RecordStoreCache.open("relationlist").getString(key));
        String nr = null;
        try {
            nr = r[i];
        }
        catch (Exception e) {
            ;
        }
        return nr;
    }

    /**
     * Opens the relation's own record store without creating it and returns record id. A null key
     * or a storage failure gives null.
     */
    private static byte[] readData(String key, int id, ContextHolder context) {
        byte[] b = null;
        if (key != null) {
            String id2 = getPart(key, 0);
            try {
                de.talnolor.android.rms.RecordStore database = AppHelper.openDatabase(context, id2, false);
                b = database.getRecord(id);
                database.close();
            }
            catch (de.talnolor.android.rms.StorageException e) {
            }
        }
        return b;
    }

    /**
     * Also removes lastIndex, so the next saved relation uses record store R1 again; the sort
     * order stays.
     */
    public static void clearAll() {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relationlist");
        if (!s.isEmpty()) {
            Enumeration keys = s.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                deleteRelation(key);
            }
        }
        s = de.talnolor.ui.RecordStoreCache.open("relsettings");
        if (!s.isEmpty()) {
            s.remove("lastIndex");
        }
        lastModified = new TalnolorDateTime().getMillis();
    }

    /**
     * Dialogs in this class pass ids 1 and 2 with this listener. Id 1 returns to parent after a
     * failed update of all relations, and id 2 opens a new connection request screen after the
     * no-relation message. Id 0 shows this page again.
     */
    @Override
    public void onSelect(int id) {
        switch (id) {
            case 0:
                AppHelper.pushPageDefault(this, this, 9);
                break;
            case 1:
                AppHelper.pushPageDefault(parent, this, 9);
                break;
            case 2:
                ConnectionRequestScreen cp = new ConnectionRequestScreen();
                AppHelper.pushPageWithKey(cp, null, "connection", 12);
                break;
        }
    }

    /**
     * The alert dialogs use ids 1 (delete one), 2 (delete all) and 3 (delete out of date), which
     * become task directly. The list is emptied and marked loading before the thread starts, so no
     * old row can be acted on. Any other confirmed id does nothing.
     */
    @Override
    public void onRefresh(boolean confirmed, int requestId) {
        if (confirmed) {
            switch (requestId) {
                case 1:
                case 2:
                case 3:
                    task = requestId;
                    loading = true;
                    showCurrentItem(new ItemRow(Localizer.getText("AW_MOMENT")));
                    showItems(null);
                    invalidateOnUiThread();
                    AppHelper.pushPageDefault(this, this, 9);
                    new Thread(this).start();
            }
        }
        else {
            AppHelper.pushPageDefault(this, this, 9);
        }
    }

    /**
     * Shows the names, summary, first date, short code, size and entry count of one relation. Any
     * Throwable while reading or formatting leads to the RL_NOPLAN error message instead. The size
     * is in whole kilobytes; for example, 5000 bytes shows 4KB.
     */
    private static void showInfo(String key, de.talnolor.android.ui.BasePanel parent) {
        RequestCallback callback = new RequestCallback(parent, null, 9);
        try {
            de.talnolor.ui.RecordStoreCache.open("relationlist");
            String castr[] = StringUtils.split(key);
            String f = castr[0];
            String t = castr[1];
            byte[] fullbuf = readData(key, 1, new ContextHolder(Talnolor
                    .instance));
            ResourceReader res = new ResourceReader(fullbuf);
            String text = f + (!isSpecial(key) ? " -> " : " ") + t + "\n" +
                    "\n" + res.getSummary().replace('\n', ' ') + "\n\n";
            text += Localizer.getText("RL_INFO_ERST.AM") + "\n";
            text += Localizer.formatDate(Localizer.dayNumberToDate(res.getCount())) + "\n\n";
            text += Localizer.getText("RL_INFO_PLANKEN") + "\n";
            text += res.getShortCode() + "\n\n";
            text += (fullbuf.length / 1024) + "KB\n\n";
            text += Localizer.getText("RL_INFO_ANZVERB") + "\n";
            text += res.getEntryCount();
            AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_INFO"), text, callback,
                    0));
        }
        catch (Throwable e) {
            AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer
                    .getText("RL_NOPLAN") + e, callback, 0));
        }
    }

    /**
     * Number of the last record store created, or 0 when none has been created since clearAll.
     */
    public static int getLastIndex() {
        de.talnolor.ui.RecordStoreCache s = de.talnolor.ui.RecordStoreCache.open("relsettings");
        return s.getString("lastIndex") == null ? 0 : Integer.parseInt(s.getString("lastIndex"));
    }

    /**
     * Loads a relation from a external file and saves it to the local memory.
     */
    public static boolean importRelation(String url) {
        ResourceReader res;
        Location2 f;
        Location2 t;
        byte[] bytes = Localizer.readResource(url);
        // The result becomes true as soon as bytes were read and stays true even when a later step
        // fails and returns early; only a missing resource gives false.
        boolean found = false;
        if (bytes != null) {
            found = true;
            try {
                res = new ResourceReader(bytes);
            }
            catch (Throwable e) {
                return found;
            }
            // Start and destination stations, with their coordinates, are taken from the data
            // itself and saved to the station store before the relation.
            f = new Location2(res.getStartName(), res.getStartId());
            f.setType(res.getStartType());
            int coords[] = res.getStartCoordinates();
            f.setX(coords[0]);
            f.setY(coords[1]);
            StationStore.saveStation(f);
            t = new Location2(res.getDestinationName(), res.getDestinationId());
            t.setType(res.getDestinationType());
            coords = res.getDestinationCoordinates();
            t.setX(coords[0]);
            t.setY(coords[1]);
            StationStore.saveStation(t);
            try {
                saveRelation(f, t, bytes);
            }
            catch (Throwable e) {
                return found;
            }
            // Once saved, the relation is also stored as a favorite, after ChannelFeedManager
            // accepts the request.
            TripRequest tr = new TripRequest(f, t, null);
            tr.setComplete(false);
            try {
                new ChannelFeedManager(tr);
            }
            catch (Throwable e) {
                return found;
            }
            FavoritesMenu.storeFavorite(tr);
            found = true;
        }
        return found;
    }

    @Override
    public void run() {
        // Tasks 1 to 4 change or load the list and then show this page again. Tasks 5 to 7 open
        // other screens and return without doing so. Any other task value also ends by showing the
        // page.
        switch (task) {
            case 1:
                if (pendingRelation != null) {
                    deleteRelation(pendingRelation);
                    pendingRelation = null;
                    loadItems();
                }
                break;
            case 2:
                clearAll();
                loadItems();
                break;
            case 3:
                deleteExpiredItems();
                loadItems();
                break;
            case 4:
                loadItems();
                break;
            case 5:
                showInfo(pendingRelation, this);
                pendingRelation = null;
                return;
            case 6:
                showConnections(modeSortByDest);
                return;
            case modeSortByCount:
                showConnections(modeSortByCount);
                return;
        }
        AppHelper.pushPageDefault(this, this, 9);
    }

    /**
     * ORs type into the flag bits kept in relationtypes for a relation key or station name,
     * treating an unparsable value as 0. Example: an existing 2 with type 1 stores 3.
     */
    private static void addType(String key, int type) {
        String current = de.talnolor.ui.RecordStoreCache.open("relationtypes").getString(key);
        if (current == null) {
            de.talnolor.ui.RecordStoreCache.open("relationtypes").put(key, "" + type);
        }
        else {
            int curBits = 0;
            try {
                curBits = Integer.parseInt(current);
            }
            catch (Exception e) {
            }
            int newBits = curBits | type;
            de.talnolor.ui.RecordStoreCache.open("relationtypes").put(key, "" + newBits);
        }
        lastModified = new TalnolorDateTime().getMillis();
    }

    private static void markAsSpecial(String key) {
        addType(key, 1);
    }

    /**
     * True only when all bits of type are set; a missing or unparsable value gives false.
     */
    private static boolean hasType(String key, int type) {
        String current = de.talnolor.ui.RecordStoreCache.open("relationtypes").getString(key);
        if (current != null) {
            try {
                int curBits = Integer.parseInt(current);
                if ((curBits & type) == type) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    private static boolean isSpecial(String key) {
        return hasType(key, 1);
    }

    /**
     * Re-flags the origin station name of every special relation still stored, after
     * deleteRelation has cleared station flags.
     */
    private static void updateSpecialFlags() {
        Enumeration keys = de.talnolor.ui.RecordStoreCache.open("relationlist").keys();
        while (keys.hasMoreElements()) {
            String key = ((String) keys.nextElement());
            String[] parts = StringUtils.split(key);
            Location2 origSaved = StationStore.findStation(parts[0]);
            StationStore.findStation(parts[1]);
            if (isSpecial(key)) {
                if (origSaved != null) {
                    markAsSpecial(origSaved.getName());
                }
            }
        }
    }

    public static long getLastModified() {
        return lastModified;
    }
}
