package de.talnolor.main;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets android.widget.Filter run as on a device, filtering on its worker thread and
 * publishing on the thread that made it, instead of Robolectric's same-thread ShadowFilter. The
 * app filters from its own threads (SearchTask, the delayed station fields) and relies on that.
 */
@Implements(Filter.class)
public class PlatformFilter {
}
