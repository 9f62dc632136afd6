/*
 * Holds one line group's name, colour, filter bit mask and route segments. Segments are keyed by
 * start reference concatenated with the end, so adding a segment with an equal key replaces the
 * earlier one. LineLiveOverlay draws the group's segments in its colour only while all of its mask
 * bits are active.
 */
package de.talnolor.android.livemap;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Liniengruppe mit Streckensegmenten, Name, Farbe und Filtermaske
 */
public class LineGroup {
    /**
     * Start-Referenz + Ende -> RoutePath
     */
    private Hashtable segmentTable = new Hashtable();
    /**
     * Bits this group needs in the active line mask; zero until setMask is called.
     */
    private long mask;
    private String name;
    private int color;

    public LineGroup(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public void addSegment(RoutePath segment) {
        this.segmentTable.put(segment.getStart().getRef() + segment.getEnd(),
                segment);
    }

    public Enumeration getSegments() {
        return this.segmentTable.elements();
    }

    public void setMask(long mask) {
        this.mask = mask;
    }

    public long getMask() {
        return this.mask;
    }

    public String getName() {
        return this.name;
    }

    public int getColor() {
        return color;
    }
}
