/*
 * Filters directory listings down to the names that a regular expression matches.
 */
package de.talnolor.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Used to find files matching a regular expression
 * 
 */
final class PatternFileFilter implements FilenameFilter {

    final Pattern pattern;

    PatternFileFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        // find() succeeds on a match anywhere in the name, not only on the whole name.
        return pattern.matcher(name).find();
    }
}
