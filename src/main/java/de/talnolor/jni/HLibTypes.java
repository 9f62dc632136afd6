/*
 * Holds the handle returned by the native __cdefault call at construction; equals and hashCode
 * compare and hash that handle.
 */
package de.talnolor.jni;

public class HLibTypes {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long __cdefault();
    private native void __d(long value);

    public HLibTypes() {
        // Natives initialisieren
        handle = new Long(__cdefault());
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibTypes))
            return false;

        return handle.equals(((HLibTypes) compareWith).handle);
    }

    @Override
    public int hashCode() {
        return handle.hashCode();
    }

}
