// Stand-in for the obfuscated wheel picker view a.a.a.j, written for this app.
package a.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import a.a.a.a.e;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows its current item with one neighbour above and below. A tap on the upper half
 * moves to the previous item, a tap on the lower half to the next one; dragging moves one item
 * for each row height dragged. Cyclic wheels wrap around at both ends. Every move made by the user
 * is reported to the listeners; setting the item from code is not.
 */
public class j extends LinearLayout {

    private static final int ROWS = 3;

    private e adapter;
    private boolean cyclic = false;
    private int current = 0;
    private final List<b> listeners = new ArrayList<b>();

    private float lastY;
    private boolean moved;

    public j(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Makes the wheel wrap around from the last item to the first and back. */
    public void a(boolean cyclic) {
        this.cyclic = cyclic;
        show();
    }

    /** Sets the items. The current index is kept as it is. */
    public void a(e adapter) {
        this.adapter = adapter;
        show();
    }

    /** Adds a listener for changes of the current item. */
    public void a(b listener) {
        listeners.add(listener);
    }

    /** Sets the current item; the listeners are not told. Out of range wraps (cyclic) or clamps. */
    public void b(int index) {
        int count = count();
        if (count > 0) {
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else {
                index = Math.max(0, Math.min(count - 1, index));
            }
        }
        current = index;
        show();
    }

    /** The index of the current item. */
    public int d() {
        return current;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                moved = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                drag(event.getY());
                if (!moved) {
                    performClick();
                    step(event.getY() < getHeight() / 2f ? -1 : 1);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // Steps one item for each row height the finger has moved; dragging down brings the item
    // above into the middle.
    private void drag(float y) {
        float row = Math.max(getHeight() / ROWS, ViewConfiguration.get(getContext()).getScaledTouchSlop());
        while (y - lastY >= row) {
            lastY += row;
            moved = true;
            step(-1);
        }
        while (lastY - y >= row) {
            lastY -= row;
            moved = true;
            step(1);
        }
    }

    private int count() {
        return adapter == null ? 0 : adapter.a();
    }

    // Moves by delta items and tells the listeners.
    private void step(int delta) {
        int count = count();
        if (count == 0) {
            return;
        }
        int index = current + delta;
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        int old = current;
        current = index;
        show();
        for (b listener : new ArrayList<b>(listeners)) {
            listener.a(this, old, index);
        }
    }

    // Puts the current item and its neighbours into the rows. A row past the end of a non-cyclic
    // wheel keeps its height but stays empty.
    private void show() {
        removeAllViews();
        int count = count();
        if (count == 0 || current < 0 || current >= count) {
            return;
        }
        for (int r = -(ROWS / 2); r <= ROWS / 2; r++) {
            int index = current + r;
            if (cyclic) {
                index = ((index % count) + count) % count;
            }
            boolean shown = index >= 0 && index < count;
            View item = adapter.a(shown ? index : current, null, this);
            item.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            if (r != 0) {
                item.setAlpha(0.4f);
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
