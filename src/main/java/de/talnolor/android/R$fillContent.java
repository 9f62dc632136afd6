/*
 * Holds one compile-time int constant, DEFAULT, equal to 2132017152.
 */
package de.talnolor.android;

public final class R$fillContent {
    public static final int DEFAULT = 2132017152;
}
