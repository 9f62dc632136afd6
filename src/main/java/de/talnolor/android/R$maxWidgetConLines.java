/*
 * Holds one compile-time int constant, DEFAULT, equal to 2132279296.
 */
package de.talnolor.android;

public final class R$maxWidgetConLines {
    public static final int DEFAULT = 2132279296;
}
