/*
 * Holds one compile-time int constant, DEFAULT, equal to 2132082688.
 */
package de.talnolor.android;

public final class R$gravityLeft {
    public static final int DEFAULT = 2132082688;
}
