/*
 * Tests the location search's XML reader and writer. parse turns MLc elements into Location2
 * objects, and the test expects filtered and deduplicated output, nothing after the bad distance.
 * buildElement writes one MLc element back, with XML escaping, and the attributes it sends depend
 * on whether the location has a ref and is active.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location search's answer and request: what the station fields read and send. */
@RunWith(RobolectricTestRunner.class)
public class LocationResponseParserTest {

    @Test
    public void keepsLocationsWithRefAndNameOnceEachAndStopsAtABadDistance() {
        // Of the eight MLc elements only two may survive: the repeated name, the entry without a
        // ref and the blank POI name are dropped, and reading ends at dist="far", so "After" is
        // not kept.
        Vector v = new LocationResponseParser().parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResC><MLcRes>"
                + "<MLc t=\"ST\" n=\"Am Gänsemarkt\" i=\"A=1@L=9100016@\" x=\"9790884\" y=\"48629893\"/>"
                + "<MLc t=\"ADR\" n=\"Rock &amp; Roll 3\" r=\"A=2@O=Rock@\" dist=\"250\"/>"
                + "<MLc t=\"ST\" n=\"Am Gänsemarkt\" i=\"other\"/><MLc t=\"ST\" n=\"No ref\"/><MLc t=\"POI\" n=\" \" i=\"1\"/>"
                + "<Err code=\"K1\" text=\"x\"/><MLc t=\"XY\" n=\"Last\" i=\"2\" dist=\"far\"/><MLc n=\"After\" i=\"3\"/>"
                + "</MLcRes></ResC>").getBytes(StandardCharsets.UTF_8), false);
        assertEquals(2, v.size());
        Location2 station = (Location2) v.get(0), address = (Location2) v.get(1);
        assertEquals("Am Gänsemarkt", station.getName());
        assertEquals(1, station.getType());
        // An i attribute gives an inactive location, an r attribute an active one; the address's
        // dist ends up as its station id.
        assertFalse(station.isActive());
        assertEquals(48629893, station.getY());
        assertEquals("Rock & Roll 3", address.getName());
        assertEquals(2, address.getType());
        assertTrue(address.isActive());
        assertEquals(250, address.getStationId());
    }

    @Test
    public void requestEscapesTheNameAndSendsARefOrTheExtraAttribute() {
        Location2 typed = new Location2("Rock & \"Roll\"");
        typed.setType(1);
        typed.setExtra("A<B");
        // Without a ref the name and type go out with the extra as f="selectStationAttribute;…",
        // each escaped.
        assertEquals("<MLc n=\"Rock &amp; &quot;Roll&quot;\" t=\"ST\" f=\"selectStationAttribute;A&lt;B\" />",
                LocationResponseParser.buildElement(typed));
        typed.setRef("A=1@L=7@");
        typed.setX(5);
        typed.setAlias("R'n'R");
        // With a ref on an inactive location, i, x, y and the alias as o are sent and the extra is
        // not; y is 0 because only x was set.
        assertEquals("<MLc n=\"Rock &amp; &quot;Roll&quot;\" t=\"ST\" i=\"A=1@L=7@\" x=\"5\" y=\"0\" o=\"R&apos;n&apos;R\" />",
                LocationResponseParser.buildElement(typed));
        typed.setActive(true);
        // Once active, only the ref is sent, as r, with no coordinates or alias.
        assertEquals("<MLc n=\"Rock &amp; &quot;Roll&quot;\" t=\"ST\" r=\"A=1@L=7@\" />", LocationResponseParser.buildElement(typed));
    }
}
