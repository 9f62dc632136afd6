/*
 * Holds one compile-time int constant, DEFAULT, equal to 2132213760.
 */
package de.talnolor.android;

public final class R$maxWidgetLines {
    public static final int DEFAULT = 2132213760;
}
