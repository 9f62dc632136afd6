/*
 * Holds one int constant, DEFAULT, which javac inlines wherever it is read.
 */
package de.talnolor.android;

public final class R$alignCheckbox {
    public static final int 	DEFAULT=2132148224;
    public R$alignCheckbox() {}
}
