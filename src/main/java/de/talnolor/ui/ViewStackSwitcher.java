/*
 * Switches to the navigation stack named by key, shows its screen, then refreshes the tabs. The
 * livemap stack is created on demand, and any other unknown key throws. Selecting the current
 * stack again resets it to one root screen. Selecting another makes it current and shows its top
 * screen, loading the live map first when the livemap stack is empty.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;
import de.talnolor.android.livemap.LiveMapException;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;

import java.util.Stack;

final class ViewStackSwitcher implements Runnable {

    final String stackName;

    ViewStackSwitcher(String key) {
        stackName = key;
    }

    public void run() {
        String key = stackName;
        if (!AppHelper.stackByKey.containsKey(key)) {
            if (key.equals("livemap")) {
                AppHelper.stackByKey.put("livemap", new Stack());
            } else {
                throw new IllegalArgumentException("no such stack: " + key);
            }
        }
        AppHelper.currentScreen = null;
        Stack stack = (Stack) AppHelper.stackByKey.get(key);
        // The same tab was selected again, so the stack is rebuilt from its bottom entry. A livemap
        // stack left empty by a failed map load is filled below as on a first selection.
        if (AppHelper.currentKey.equals(key) && !stack.isEmpty()) {
            BasePanel screen = (BasePanel) stack.get(0);
            stack.clear();
            // Location and livemap get a freshly built root, while other keys keep their former
            // bottom entry as the only one. If the map fails to load, the method returns with the
            // stack cleared and the tabs not updated.
            if (key.equals("location")) {
                Location2 loc = new Location2();
                loc.setType(98);
                screen = new LocationMenuScreen(loc, null);
            } else if (key.equals("livemap")) {
                try {
                    MapScreen map = LiveMapLoader.load(null, null, 0);
                    screen = map;
                    map.setLiveMapVisible(true);
                } catch (LiveMapException e) {
                    e.printStackTrace();
                    return;
                }
            }
            stack.add(screen);
            Navigator.forActivity(Talnolor.instance)
                    .showPage(screen);
        } else {
            AppHelper.currentKey = key;
            BasePanel screen2;
            // Inactive stacks are trimmed before a new map loads. On a load failure the key has
            // already switched but nothing is shown.
            if (key.equals("livemap") && stack.isEmpty()) {
                AppHelper.trimInactiveStacks();
                MapScreen map;
                try {
                    map = LiveMapLoader.load(null, null, 0);
                    map.setLiveMapVisible(true);
                } catch (LiveMapException e) {
                    e.printStackTrace();
                    return;
                }
                stack.add(map);
                screen2 = map;
            } else {
                // peek throws on an empty stack for any other key.
                screen2 = (BasePanel) stack.peek();
            }
            Navigator.forActivity(Talnolor.instance)
                    .showPage(screen2);
        }
        Navigator.forActivity(Talnolor.instance)
                .updateTabs();
    }
}
