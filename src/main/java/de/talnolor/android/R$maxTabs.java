/*
 * Holds one compile-time int constant, DEFAULT, equal to 2132344832.
 */
package de.talnolor.android;

public final class R$maxTabs {
    public static final int DEFAULT = 2132344832;
}
