/*
 * Writes settings through RecordStoreCache and reads the underlying RecordStore directly, to check
 * that each key has one record "key\0value". Overwriting a key leaves its single record, and
 * removing a key deletes that record. A second test checks the store itself: opening a missing
 * store without create throws, and a deleted record id is not given out again. Records also
 * persist once the store is closed and opened again.
 */
package de.talnolor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import de.talnolor.android.rms.RecordEnumeration;
import de.talnolor.android.rms.RecordStore;
import de.talnolor.android.rms.RecordStoreException;
import de.talnolor.android.rms.RecordStoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings kept by key land in the record store, one record a key; removed keys lose their record. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the existing store without creating it and returns each record as text, with NUL shown
     * as '=', so "home\0Bonn" reads "home=Bonn".
     */
    private List<String> records(String name) {
        List<String> out = new ArrayList<>();
        RecordStore store = RecordStore.open(context, name, false);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            out.add(new String(store.getRecord(e.nextRecordId())).replace('\0', '='));
        }
        store.close();
        return out;
    }

    @Test
    public void putOverwritesAndRemoveDeletesItsRecord() {
        RecordStoreCache cache = RecordStoreCache.open(new ContextHolder(context), "settings");
        cache.put("home", "Aachen");
        cache.put("lang", "de");
        cache.put("home", "Bonn");
        // Overwriting home leaves one home record, and it is still listed before lang.
        assertEquals(List.of("home=Bonn", "lang=de"), records("settings"));
        cache.remove("home");
        assertEquals(List.of("lang=de"), records("settings"));
        assertFalse(cache.contains("home"));
        assertEquals("de", cache.getString("lang"));
    }

    @Test
    public void recordIdsAreNotReusedAndMissingStoresAreNotCreated() {
        // With create false, a store that does not exist is not made.
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.open(context, "none", false));
        RecordStore store = RecordStore.open(context, "ids", true);
        int first = store.addRecord(new byte[] {1}, 0, 1);
        store.deleteRecord(first);
        // The id of the deleted record is skipped: if first was 1, the next record gets 2.
        assertEquals(first + 1, store.addRecord(new byte[] {2, 3}, 0, 2));
        assertThrows(RecordStoreException.class, () -> store.getRecord(first));
        store.close();
        // Reopened after close, the store still holds the record under the same id.
        RecordStore again = RecordStore.open(context, "ids", false);
        assertArrayEquals(new byte[] {2, 3}, again.getRecord(first + 1));
        again.close();
    }
}
