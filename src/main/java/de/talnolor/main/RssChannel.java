package de.talnolor.main;

import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.android.rms.RecordStore;
import de.talnolor.android.rms.RecordStoreFullException;
import de.talnolor.android.rms.RecordStoreNotFoundException;
import de.talnolor.android.ui.BitmapHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one feed channel: its header fields, the parsed items and the seen map. It is also the
 * parser callback during update(), so currentTag, imageUrl and cachedImages only matter while a
 * feed is being read.
 */
public final class RssChannel implements SearchCallback {

    private String title = "";
    private String channelId = "";
    private String feedUrl = "";

    private boolean subscribed = true; // true : channel is subscribed

    private boolean locked = false;

    private String description = "";

    private int unreadCount = 0; // number of unread items

    private Vector items = new Vector(); // containes contentItems

    /**
     * Key is the guid String and value a Long pub time. An item counts as seen while its pub time
     * is not later than the stored one. With 1000 stored, pub time 1000 is seen and 1001 is unread
     * again.
     */
    private Hashtable seenDates = new Hashtable(); // saves the already seen items (=their pub times) by their guid

    private int order = 1; // the position in the list of channels

    private BitmapHolder image = null;
    private byte[] imageData = null;


    // temporary vars, with the information that comes from the connection
    private String currentTag = "";
    private String imageUrl = "";
    protected String defaultImageUrl = ""; // preferred over the image url of the feed

    /**
     * Filled by cancel() keyed by guid, then read by update() so the same images are not fetched
     * twice.
     */
    private Hashtable cachedImages = null; // use this hashtable, to cache data that is necessary after a update

    public RssChannel(final String title,
            final String feedUrl,
            final String channelId) {
        setTitle(title);
        setFeedUrl(feedUrl);
        setChannelId(channelId);
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setFeedUrl(final String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setChannelId(final String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(final boolean subscribed) {
        // While locked, any change is ignored, so a locked channel stays subscribed.
        if (getLocked() == false) {
            this.subscribed = subscribed; // you can't unsubscribe a locked channel
        }
    }

    public boolean getLocked() {
        return locked;
    }

    /**
     * Locking forces subscribed to true, so these setters never produce locked and unsubscribed
     * together.
     */
    public void setLocked(final boolean locked) {
        this.locked = locked;
        if (this.locked) {
            this.subscribed = true; // locked items are always subscribed
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public BitmapHolder getImage() {
        return image;
    }

    /**
     * Only icons up to 24x24 pixels are kept. 24x24 stays, while 25x10 drops both bitmap and
     * bytes, so save() writes no channel image. A decode failure, including null data, clears only
     * the bitmap and keeps the bytes.
     */
    public void setImageData(final byte[] data) {
        imageData = data;

        try {
            image = BitmapHolder.decode(imageData, 0, imageData.length);
            if (image.getWidth() > 24 || image.getHeight() > 24) {
                image = null;
                imageData = null;
            }
        } catch (Exception e) {
            image = null;
        }
    }

    protected byte[] getImageData() {
        return imageData;
    }

    /**
     * Each channel has its own store named "rss_channels_" plus the channel id, created if absent.
     * The whole channel lives in record 1. A fresh store would give id 1 to its first record, so
     * an empty record is added to make getRecord(1) and setRecord(1, ...) valid.
     */
    private RecordStore openStore() throws RecordStoreNotFoundException {
        final RecordStore store = RecordStore.open("rss_channels" + '_' + getChannelId(), true);
        if (store.getNextRecordID() == 1) {
            store.addRecord(null, 0, 0);    // new store: add an empty first record
        }
        return store;
    }

    /**
     * Closes whatever is non-null and ignores every error. The store name is taken while the store
     * is still open, because with purge the whole store is deleted by name after closing.
     */
    private void closeStreams(
            final ByteArrayInputStream bais,
            final DataInputStream dis,
            final ByteArrayOutputStream baos,
            final DataOutputStream dos,
            final RecordStore store,
            final boolean purge) {
        String name = null;
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        if (bais != null) {
            try {
                bais.close();
            } catch (Exception e) {
            }
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
        if (baos != null) {
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        if (store != null) {
            try {
                name = store.getName();
            } catch (Exception e) {
            }
        }
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
        if (name != null && purge) {
            try {
                RecordStore.delete(name);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Record layout, which load() must read in exactly this order: title, id, url, description,
     * subscribed, locked; seen count, then guid and pub time pairs; item count, then per item
     * title, link, description, guid, pub time, category, image length and bytes; order; channel
     * image length and bytes. A length of 0 means no image.
     */
    public void save(final boolean withImages) throws RecordStoreNotFoundException, IOException {
        boolean purge = false;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore store = null;

        try {
            store = openStore();
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // information about the channel
            dos.writeUTF(getTitle());
            dos.writeUTF(getChannelId());
            dos.writeUTF(getFeedUrl());
            dos.writeUTF(getDescription());
            dos.writeBoolean(getSubscribed());
            dos.writeBoolean(getLocked());

            // saved items
            dos.writeInt(seenDates.size());
            for (Enumeration enu = seenDates.keys(); enu.hasMoreElements();) {
                final String guid = (String) enu.nextElement();
                dos.writeUTF(guid);
                dos.writeLong(((Long) seenDates.get(guid)).longValue());
            }

            // items in this RSS channels
            dos.writeInt(getItemCount());
            for (int i = 0; i < getItemCount(); i++) {
                final RssItem item = getItem(i);
                if (item != null) {
                    dos.writeUTF(item.getTitle());
                    dos.writeUTF(item.getLink());
                    dos.writeUTF(item.getDescription());
                    dos.writeUTF(item.getGuid());
                    dos.writeLong(item.getPubTime());
                    dos.writeUTF(item.getCategory());

                    final byte[] imgData = item.getImageData();
                    // Without images a zero length is still written, so the layout stays readable
                    // by load().
                    if (imgData != null && withImages) {
                        dos.writeInt(imgData.length);
                        dos.write(imgData, 0, imgData.length);
                    } else {
                        dos.writeInt(0);
                    }
                }
            }

            dos.writeInt(getOrder());

            final byte[] imgData = getImageData();
            if (imgData != null && withImages) {
                dos.writeInt(imgData.length);
                dos.write(imgData, 0, imgData.length);
            } else {
                dos.writeInt(0);
            }

            final byte[] data = baos.toByteArray();
            store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreFullException e) {
            // A full store gets one retry without any images. The store is first closed and
            // deleted, so the retry writes to a fresh one. The retry's outcome, success or
            // exception, replaces this one.
            if (withImages) {
                closeStreams(null, null, baos, dos, store, true);
                save(false);
                purge = false;
            } else {
                // Full even without images: the store is deleted and the error is passed on.
                purge = true;
                throw e;
            }
        } catch (Exception e) {
            // Any other failure deletes this channel's store, including the record saved earlier.
            purge = true;
            throw e;
        } finally {
            closeStreams(null, null, baos, dos, store, purge);
        }
    }

    /**
     * With options false, url, description and locked are still read so the stream stays in step
     * with the layout, but their values are discarded.
     */
    public void load(final boolean options) throws RecordStoreNotFoundException, IOException {
        boolean purge = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore store = null;

        try {
            store = openStore();
            // A store holding only the empty placeholder record fails on the first read, which
            // deletes the store.
            bais = new ByteArrayInputStream(store.getRecord(1));
            dis = new DataInputStream(bais);

            // information about the channel
            setTitle(dis.readUTF());
            setChannelId(dis.readUTF());
            if (options) {
                setFeedUrl(dis.readUTF());
                setDescription(dis.readUTF());
            } else {
                dis.readUTF(); // skipped
                dis.readUTF();
            }
            // Subscribed is restored before locked; setLocked(true) forces subscribed anyway.
            setSubscribed(dis.readBoolean());
            if (options) {
                setLocked(dis.readBoolean());
            } else {
                dis.readBoolean(); // skipped
            }

            // saved items
            int i;
            // The count read from the stream overwrites the first assignment and drives the loop.
            // Seen entries are merged into the existing map, while items are replaced below.
            for (i = 0, i = dis.readInt(); i > 0; i--) {
                seenDates.put(dis.readUTF(), new Long(dis.readLong()));
            }
            this.items.removeAllElements();
            for (i = 0, i = dis.readInt(); i > 0; i--) {
                final RssItem item = new RssItem(this);

                item.setTitle(dis.readUTF());
                item.setLink(dis.readUTF());
                item.setDescription(dis.readUTF());
                item.setGuid(dis.readUTF());
                item.setPubTime(dis.readLong());
                item.setCategory(dis.readUTF());

                // A stored length of 0 gives an empty array and leaves the item without an image.
                final byte[] imgData = new byte[dis.readInt()];
                dis.read(imgData, 0, imgData.length);
                if (imgData.length > 0) {
                    item.setImageData(imgData);
                }

                this.items.addElement(item);
            }

            setOrder(dis.readInt());

            final byte[] imgData = new byte[dis.readInt()];
            dis.read(imgData, 0, imgData.length);
            if (imgData.length > 0) {
                setImageData(imgData);
            }
        } catch (Exception e) {
            // Any read failure deletes the store and rethrows; loadAll() then skips that channel.
            purge = true;
            throw e;
        } finally {
            closeStreams(bais, dis, null, null, store, purge);
        }
    }

    // loads all stored RSS channels 
    public static Vector loadAll() {
        final Vector ret = new Vector();

        final StringBuffer cName = new StringBuffer();
        cName.append("rss_channels");
        cName.append('_');

        // The channel id is whatever follows the "rss_channels_" prefix. Stores with nothing after
        // it are ignored, and channels that fail to load are left out.
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(cName.toString())) {
                final String channelId = names[i].substring(cName.length());

                if (channelId != null && channelId.length() != 0) {
                    final RssChannel channel = new RssChannel("", "", "");
                    channel.setChannelId(channelId);
                    try {
                        channel.load(true);
                    } catch (Exception e) {
                        continue;
                    }
                    channel.countUnread();
                    ret.addElement(channel);
                }
            }
        }

        // sort the channels, from smaller order, to bigger
        for (int i = 0; i < ret.size(); i++) {
            // Each pass moves the smallest remaining order to position i.
            for (int t = i + 1; t < ret.size(); t++) {
                final RssChannel one = (RssChannel) ret.elementAt(i);
                final RssChannel two = (RssChannel) ret.elementAt(t);

                if (one.getOrder() > two.getOrder()) {
                    ret.setElementAt(two, i);
                    ret.setElementAt(one, t);
                }
            }
        }

        return ret;
    }

    /**
     * Deletes every channel store whose id is not among the given channels. An empty vector
     * deletes all channel stores.
     */
    public static void removeUnlisted(Vector channels) {
        final String[] names = RecordStore.listRecordStores();
        final StringBuffer cName = new StringBuffer();

        for (int i = 0; i < names.length; i++) {
            // The inner loop leaves a full store name in the buffer, so the prefix is rebuilt for
            // each name.
            cName.delete(0, cName.length());
            cName.append("rss_channels");
            cName.append('_');

            if (names[i].startsWith(cName.toString())) { // its a RssChannel
                boolean listed = false;
                for (Enumeration enu = channels.elements(); enu.hasMoreElements();) {
                    final RssChannel channel = (RssChannel) enu.nextElement();

                    cName.delete(0, cName.length());
                    cName.append("rss_channels");
                    cName.append('_');
                    cName.append(channel.getChannelId());
                    if (names[i].equals(cName.toString())) {
                        listed = true;
                        break;
                    }
                }
                if (listed == false) {
                    try {
                        RecordStore.delete(names[i]);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * The title gets the unread count only when subscribed and above 0, e.g. "News (3)". The
     * subscription state is shown only for unlocked channels, since locked ones are always
     * subscribed.
     */
    public ItemRow toDisplayItem() {
        final StringBuffer s = new StringBuffer();
        s.append(getTitle());
        if (getSubscribed() && unreadCount > 0) {
            s.append(" (");
            s.append(unreadCount);
            s.append(')');
        }

        final StringBuffer desc = new StringBuffer();
        if (getLocked() == false) {
            desc.append((getSubscribed()) ? Localizer.getText("RSS_CHANNEL_SUBSCRIBED") : Localizer.getText("RSS_CHANNEL_UNSUBSCRIBED"));
        }
        if (getDescription().length() > 0) {
            if (desc.length() > 0) {
                desc.append(", ");
            }
            desc.append(getDescription());
        }

        final MultiImage chimg = (getImage() != null) ? new MultiImage(getImage()) : null;
        return ((chimg != null) ? new ItemRow(chimg, s.toString(), desc.toString()) : new ItemRow(s.toString(), desc.toString()));
    }

    /**
     * Fetches and parses the feed, checks the items, then loads the channel and item images.
     * Checked exceptions leave through rethrow(); only NetworkException is declared.
     */
    public void update(final ProgressRequestDialog dlg) throws NetworkException {
        try {
            final XmlStreamParser parser = new XmlStreamParser(this);
            parser.parse(HttpLoader.fetch(UrlBuilder.appendLanguageKeys(getFeedUrl()), dlg));

            // A channel without id is treated as a failed update.
            if (getChannelId() == null || getChannelId().length() == 0) {
                throw new Exception();
            }

            // 1. Check all read items
            int i = 0;
            while (i < items.size()) {
                final RssItem item = getItem(i);

                if (item == null || item.isEmpty()) {
                    items.removeElementAt(i);
                    continue;
                }
                // One item with an empty title or a negative pub time fails the whole update.
                if (item.getTitle() == null || item.getTitle().length() == 0
                        || item.getGuid() == null || item.getGuid().length() == 0
                        || item.getPubTime() < 0) {
                    throw new Exception();
                }

                i++;
            }

            // read images
            // 2. for the RssChannel and 3. the contentItems
            try {
                // defaultImageUrl wins over the feed's own image url. An icon is fetched only
                // while none is loaded, and a failed fetch leaves the channel without one.
                if (defaultImageUrl.length() > 0 && getImage() == null) { // default picture, highest priority
                    setImageData(HttpLoader.fetch(defaultImageUrl, dlg));
                } else if (imageUrl.length() > 0 && getImage() == null) {
                    setImageData(HttpLoader.fetch(imageUrl, dlg));
                }

            } catch (Exception e) {
            }

            for (i = 0; i < getItemCount(); i++) {
                final RssItem item = getItem(i);

                try {
                    Object data = null;
                    // Images cached by cancel() are reused by guid. Downloads stop once the dialog
                    // is cancelled, and a failure skips just that item.
                    if (cachedImages != null) {
                        data = cachedImages.get(item.getGuid());
                    }

                    if (data != null) {
                        item.setImageData((byte[]) data);
                    } else if (item.enclosureUrl.length() > 0 && dlg.isEnabled() == false) {
                        item.setImageData(HttpLoader.fetch(item.enclosureUrl, dlg));
                    }
                } catch (Exception e) {
                }
            }
            cachedImages.clear();
            cachedImages = null;

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Keeps item images by guid, then resets the parse state so the next parse starts with no
     * items and channel-level tags.
     */
    @Override
    public void cancel() {
        // before cancelling, cache all image data in this instance
        cachedImages = new Hashtable();
        for (int i = 0; i < getItemCount(); i++) {
            final RssItem item = getItem(i);

            if (item.getImageData() != null) { // save the image data for later restoring
                cachedImages.put(item.getGuid(), item.getImageData());
            }
        }

        items.removeAllElements();
        currentTag = "";
        imageUrl = "";
        setDescription("");
    }

    /**
     * Called per element. Names starting with "/" close an element. currentTag "" means channel
     * level, while "item" and "image" mean inside those elements.
     */
    @Override
    public boolean startSearch(
            final String name,
            final Hashtable itemHash,
            final boolean open,
            final String txt) {
        if (name != null) {
            String text = txt;
            if (text == null) {
                text = "";
            }

            // The item opened by the last "item" tag, so nested tags fill the current item.
            RssItem item = null;
            if (items.size() > 0) {
                item = (RssItem) items.lastElement();
            }

            // description of the channel
            if (name.equals("description") && currentTag.length() == 0) {
                setDescription(text);
            } // title of the channel
            else if (name.equals("title") && currentTag.length() == 0) {
                setTitle(text);
            }

            // items of the channel
            if (name.equals("item")) {
                currentTag = "item";
                // Unsubscribed channels still track item boundaries but store no items, so their
                // item tags change nothing.
                if (getSubscribed()) {
                    items.addElement(new RssItem(this)); // add a new item
                }
            } else if (name.equals("/item")) {
                currentTag = "";
            }
            // importants tags for the item 
            else if (getSubscribed() && currentTag.equals("item")) {
                if (name.equals("description")) {
                    item.setDescription(XmlStreamParser.unescape(text));
                } else if (name.equals("title")) {
                    item.setTitle(text);
                } else if (name.equals("link")) {
                    item.setLink(text);
                } else if (name.equals("guid")) {
                    item.setGuid(text);
                } else if (name.equals("pubDate")) {
                    item.setPubDate(text);
                } else if (name.equals("category")) {
                    item.setCategory(text);
                } else if (name.equals("enclosure")) {
                    Object data = itemHash.get("link");
                    if (data != null) {
                        item.enclosureUrl = (String) data;
                    }
                    // When both attributes are present, "url" wins over "link".
                    data = itemHash.get("url");
                    if (data != null) {
                        item.enclosureUrl = (String) data;
                    }
                }
            } else if (name.equals("image")) {
                currentTag = "image";
            } else if (name.equals("/image")) {
                currentTag = "";
            } else if (name.equals("url") && currentTag.equals("image")) {
                imageUrl = text;
            }

        }
        return false;
    }

    /**
     * Sorts newest first, drops seen entries whose guid no longer appears in the feed, then
     * recounts unread.
     */
    @Override
    public void onFinished() {
        // sort the items, from newer to older
        for (int i = 0; i < items.size(); i++) {
            for (int t = i; t < items.size(); t++) {
                final RssItem one = (RssItem) items.elementAt(i);
                final RssItem two = (RssItem) items.elementAt(t);

                if (two.getPubTime() > one.getPubTime()) {
                    items.setElementAt(two, i);
                    items.setElementAt(one, t);
                }
            }
        }

        // find all items in seenDates, that aren't in the feed anymore
        final Enumeration seenGuids = seenDates.keys();
        final Vector toRemove = new Vector();
        while (seenGuids.hasMoreElements()) {
            final String guid = (String) seenGuids.nextElement();

            toRemove.addElement(guid);
        }

        for(Enumeration enu = items.elements(); enu.hasMoreElements();) {
            final RssItem item = (RssItem)enu.nextElement();

            if(seenDates.containsKey(item.getGuid())) {
                toRemove.removeElement(item.getGuid());
            }
        }

        // do the removal
        for(Enumeration enu = toRemove.elements(); enu.hasMoreElements();) {
            final String guid = (String)enu.nextElement();

            seenDates.remove(guid);
        }

        countUnread();
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Past the end gives null; a negative index is not checked and makes the Vector throw.
     */
    public RssItem getItem(final int index) {
        return (index >= items.size()) ? null : (RssItem) items.elementAt(index);
    }

    /**
     * all deletes only the stored record and leaves memory as is; otherwise only memory is cleared
     * and the store keeps its record.
     */
    public void purge(final boolean all) {
        if (all) {
            try {
                RecordStore.delete("rss_channels" + "_" + getChannelId());
            } catch (Exception e) { }
        } else {
            seenDates.clear();
            items.removeAllElements();
            System.gc();
            countUnread();
        }
    }

    /**
     * Stores the current pub time, so a later version of the item with a newer pub time counts as
     * unread again.
     */
    public void markSeen(final RssItem item) {
        seenDates.put(item.getGuid(), new Long(item.getPubTime()));
    }

    public boolean isSeen(final RssItem item) {
        return (item == null) ? false : isSeenAt(item.getGuid(), item.getPubTime());
    }

    private boolean isSeenAt(final String guid, final long pubTime) {
        final Object itemTime = seenDates.get(guid);
        return (itemTime != null) ? (pubTime <= ((Long) itemTime).longValue()) : false;
    }

    public void countUnread() {
        unreadCount = 0;

        for (Enumeration enu = items.elements(); enu.hasMoreElements();) {
            final RssItem item = (RssItem) enu.nextElement();

            if (isSeen(item) == false) {
                ++unreadCount;
            }
        }
    }

    // throws checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
