/*
 * Applies one screen change to a named navigation stack in AppHelper.stackByKey. next is the
 * screen to show and before is the one it leaves, and a null key means AppHelper.currentKey.
 * Depending on where next and before sit, it trims the stack and pushes next by mode, swaps the
 * topmost map, or pops back down to next when next is already on the stack.
 */
package de.talnolor.ui;

import android.util.Log;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.main.ScreenProvider;

import java.util.Stack;

final class StackUpdater implements Runnable {

    final String stackName;
    final BasePanel current;
    final BasePanel next;
    final int mode;

    StackUpdater(String key, BasePanel before, BasePanel after, int mode) {
        stackName = key;
        current = before;
        next = after;
        this.mode = mode;
    }

    public void run() {
        String key = stackName;
        BasePanel before = current;
        // Only a ClassCastException is caught. A ScreenProvider therefore reaches the throw and
        // escapes, while any other panel fails the cast and is ignored. A null next casts fine, so
        // it is rejected here as a dialog before the null check below.
        try {
            // dialogs are never put on a stack
            ScreenProvider p = (ScreenProvider) next;
            throw new IllegalArgumentException("next is dialog");
        } catch (ClassCastException e) {
        }
        if (next == null) {
            throw new IllegalArgumentException("added next with null");
        }
        if (key == null) {
            key = AppHelper.currentKey;
        }
        // A stack that does not exist yet can only be started with a null before, and next becomes
        // its single entry.
        if (!AppHelper.stackByKey.containsKey(key)) {
            if (before != null) {
                throw new IllegalArgumentException("current set with empty stack");
            }
            Stack stack = new Stack();
            stack.push(next);
            AppHelper.stackByKey.put(key, stack);
        } else {
            Stack stack2 = (Stack) AppHelper.stackByKey.get(key);
            // For a map, the flag turns true only if another map lies below before. The scan runs
            // from the bottom and stops at before; with before null or absent, it covers the whole
            // stack.
            boolean depthIncrease = (next instanceof MapScreen) || (next instanceof MapViewHolder);
            if (depthIncrease) {
                depthIncrease = false;
                int _cnt = 0;
                while (_cnt < stack2.size() && stack2.get(_cnt) != before) {
                    int i = _cnt + 1;
                    BasePanel candidate = (BasePanel) stack2.get(_cnt);
                    if ((candidate instanceof MapScreen) || (candidate instanceof MapViewHolder)) {
                        depthIncrease = true;
                    }
                    _cnt = i;
                }
            } else if (!stack2.contains(next) || mode == 12) {
                depthIncrease = false;
            } else {
                depthIncrease = true;
                if (before != null) {
                    depthIncrease = false;
                    int _cnt = 0;
                    while (_cnt < stack2.size() && stack2.get(_cnt) != before) {
                        if (stack2.get(_cnt) == next) {
                            depthIncrease = true;
                        }
                        _cnt++;
                    }
                }
            }
            // Here before must be on the stack, and a null before falls back to the top entry.
            // Mode 12 clears the stack, 7 pops down to before and keeps it, 9 pops before as well,
            // and any other mode throws. Example: for [A,B,C] with before B, mode 7 gives
            // [A,B,next] and mode 9 gives [A,next].
            if (!depthIncrease) {
                BasePanel current = before;
                if (current != null && !stack2.contains(current)) {
                    Log.e("TALNOLOR View", "error with current:" + current + ", next:" + next);
                    throw new IllegalArgumentException("current not found on stack");
                }
                if (current == null && !stack2.empty()) {
                    current = (BasePanel) stack2.peek();
                }
                switch (mode) {
                    case 12:
                        stack2.clear();
                        break;
                    case 7:
                        while (!stack2.empty() && stack2.peek() != current) {
                            stack2.pop();
                        }
                        break;
                    case 9:
                        while (!stack2.empty() && stack2.pop() != current) {
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("no such mode supported: " + mode);
                }
                stack2.push(next);
            } else if ((next instanceof MapScreen) || (next instanceof MapViewHolder)) {
                // pop until first map on top
                while (!(stack2.peek() instanceof MapScreen) && !(stack2.peek() instanceof MapViewHolder)) {
                    stack2.pop();
                }
                // remove visible map
                stack2.pop();
                // insert new on top
                stack2.push(next);
            } else {
                // The flag was set only with next on the stack, so this stops at it; mode is
                // ignored on this path.
                while (stack2.peek() != next) {
                    stack2.pop();
                }
            }
        }
    }
}
