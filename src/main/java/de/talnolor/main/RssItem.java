package de.talnolor.main;

import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;
import de.talnolor.android.ui.BitmapHolder;

import java.util.Date;
import java.util.Hashtable;

/**
 * One feed entry. The channel given at construction decides whether it counts as seen.
 */
public final class RssItem {

    /**
     * Values are parsed as int and passed with the shared icon; a non-numeric value leaves the row
     * without an icon.
     */
    private static final Hashtable categoryIcons = Localizer.loadTexts("rt");
    private static BitmapHolder rtIcon = null;

    private String title = "";
    private String link = "";
    private String description = "";    // the description of the news article
    private String guid = ""; // falls back to the hashcode of title and description
    private long pubTime = 0;

    private BitmapHolder image = null;

    private byte[] imageData = null;
    protected String enclosureUrl = ""; // url to a thumbnail, an image
    private String category = "";

    private RssChannel channel;

    public RssItem(final RssChannel channel) {        
        // The shared icon is loaded by the first constructor. After a failure it stays null and
        // each later item tries again.
        if(rtIcon == null) {
            try {
                rtIcon = BitmapHolder.load("/rt.png");
            } catch(Throwable t) {
                rtIcon = null;
            }
        }

        this.channel = channel;
    }

    public boolean isEmpty() {
        return (getTitle() == null || getTitle().length() == 0)
                && (getDescription() == null || getDescription().length() == 0)
                && (guid == null || guid.length() == 0)
                && getPubTime() < 0;
    }

    public RssChannel getChannel() {
        return channel;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * Without a guid, one is derived from the hash code of title plus description and kept, so it
     * stays fixed even if the title changes later. Items with the same title and description share
     * it.
     */
    public String getGuid() {
        if (guid == null || guid.length() == 0) {
            final StringBuffer hchp = new StringBuffer();
            if (getTitle() != null) {
                hchp.append(getTitle());
            }
            if (getDescription() != null) {
                hchp.append(getDescription());
            }
            guid = "" + hchp.toString().hashCode();
        }
        return guid;
    }

    public void setPubDate(final String pubDate) {
        pubTime = TalnolorDateTime.parseDate(pubDate);
    }

    public long getPubTime() {
        return pubTime;
    }

    public void setPubTime(final long time) {
        pubTime = time;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public ItemRow toDisplayItem() {
        final StringBuffer s = new StringBuffer();
        // "* " marks an item its channel has not seen.
        if (getChannel().isSeen(this) == false) {
            s.append("* ");
        }
        s.append(getTitle());

        final StringBuffer desc = new StringBuffer();
        // A pub time of 0 or less shows no date.
        if (getPubTime() > 0) {
            desc.append((new TalnolorDateTime(new Date(getPubTime()))).formatRelative(true));
        }

        final Object icon = categoryIcons.get(getCategory());
        MultiImage chimg = null;
        if (rtIcon != null && icon != null) {
            try {
                chimg = new MultiImage(rtIcon, Integer.parseInt((String) icon));
            } catch (Exception e) {
            }
        }

        return ((chimg != null) ? new ItemRow(chimg, s.toString(), desc.toString()) : new ItemRow(s.toString(), desc.toString()));
    }

    public BitmapHolder getImage() {
        return image;
    }

    /**
     * The bytes are kept even when decoding fails, and only the bitmap is cleared, so save() still
     * stores them. Null data also leaves the bitmap null.
     */
    public void setImageData(final byte[] data) {
        imageData = data;
        try {  // make a test if you really can get the image
            image = BitmapHolder.decode(imageData, 0, imageData.length);            
        } catch (Throwable e) {
            image = null;
        }
    }

    protected byte[] getImageData() {
        return imageData;
    }

}
