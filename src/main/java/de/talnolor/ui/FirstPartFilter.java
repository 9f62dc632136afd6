package de.talnolor.ui;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to find the ".001" of split files
 * 
 */
final class FirstPartFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        // Only names ending exactly in ".001" start a merge group. Parts without a ".001" file are
        // never merged.
        return name.endsWith(".001");
    }
}
