/*
 * Unit checks for StringUtils: the properties parser behind the config, the join and split pair
 * used for stored records, and the helpers for delays.
 */
package de.talnolor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the config, stored records and delays rest on. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void propertiesSkipCommentsAndSplitAtTheFirstEquals() {
        // The key is found as "URL", but the value keeps its leading space and everything after
        // the first '='. The comment, the blank line and "no line", which has no '=', are all
        // dropped, so the size is 2.
        Hashtable p = StringUtils.parseProperties("# server\r\nURL = http://h/q?a=b\r\n\r\nno line\nLANGS=de,en\n".getBytes());
        assertEquals(" http://h/q?a=b", p.get("URL"));
        assertEquals("de,en", p.get("LANGS"));
        assertEquals(2, p.size());
        // A text with no key at all gives null, not an empty table.
        assertNull(StringUtils.parseProperties("# only a comment".getBytes()));
    }

    @Test
    public void recordsSplitBackIntoTheirFieldsEmptyOnesIncluded() {
        String[] fields = {"Aachen", "", "Bonn"};
        // The empty middle field has to survive the round trip.
        assertArrayEquals(fields, StringUtils.split(StringUtils.join(fields)));
    }

    @Test
    public void delaysAcrossMidnightAndUnknownDelays() {
        // Times are hhmm numbers and the difference wraps over midnight, so 23:55 to 00:05 is 10
        // minutes.
        assertEquals(10, StringUtils.minutesBetween(5, 2355));
        assertEquals(-2, StringUtils.parseOffset("-2"));
        // A word such as "cancel" parses to Integer.MIN_VALUE, which formatDelay then shows as an
        // empty text.
        assertEquals(Integer.MIN_VALUE, StringUtils.parseOffset("cancel"));
        assertEquals("+3", StringUtils.formatDelay(1200, 3, false));
        assertEquals("", StringUtils.formatDelay(1200, Integer.MIN_VALUE, false));
    }
}
