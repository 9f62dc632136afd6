/*
 * Checks the delayed filtering of DelayedAutoCompleteTextView with real time waits. field() builds
 * a shown view with a 100 ms delay and an adapter whose filter records every non-null constraint
 * in filtered. Because the delay's timer hands the filtering to the main looper, each test sleeps
 * and then idles that looper before reading filtered.
 */
package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Station fields filter their suggestions only once typing pauses, and not at all when both types are 2. */
@RunWith(RobolectricTestRunner.class)
public class DelayedAutoCompleteTextViewTest {

    /**
     * performFiltering runs on the platform's filter worker thread while the test thread reads the
     * list, hence a thread-safe list.
     */
    private final List<String> filtered = new CopyOnWriteArrayList<>();

    private DelayedAutoCompleteTextView field() {
        DelayedAutoCompleteTextView view = new DelayedAutoCompleteTextView(RuntimeEnvironment.getApplication());
        // A short delay keeps the waits brief. The polling loop below allows up to 2 s (100 × 20
        // ms).
        view.delayMillis = 100;
        view.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1) {
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        if (constraint != null) { // null: the platform clears the list while the field won't filter
                            filtered.add(constraint.toString());
                        }
                        return new FilterResults();
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                    }
                };
            }
        });
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view); // shown, as the forms show it
        return view;
    }

    @Test
    public void filtersOnceWithTheLastTextAfterThePause() throws Exception {
        DelayedAutoCompleteTextView view = field();
        // Three changes well within the delay: the test expects only the last text, "Ber", to be
        // filtered, so earlier waits must be dropped.
        view.setText("B");
        view.setText("Be");
        view.setText("Ber");
        for (int i = 0; i < 100 && filtered.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle(); // the timer hands the filtering to the UI thread
        }
        // A further 300 ms, three times the delay, would let a second pending timer fire, so a
        // duplicate filtering would show up in the list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Ber"), filtered);
    }

    @Test
    public void filtersNothingWhenBothTypesAre2() throws Exception {
        DelayedAutoCompleteTextView view = field();
        // updateFilterEnabled(2, 2) switches filtering off. The null filterTimer below shows that
        // no timer was even scheduled, which matters because the looper is not idled in this test.
        view.updateFilterEnabled(2, 2);
        view.setText("Berlin");
        Thread.sleep(400);
        assertNull(view.filterTimer);
        assertTrue(filtered.isEmpty());
    }
}
