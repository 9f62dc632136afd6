/*
 * Wraps a native string behind a Long handle. Constructors either get the handle from a native
 * call or adopt a given one, and the queries pass it to native methods. equals and hashCode go by
 * the handle value. release hands the handle to __d and then nulls it, so afterwards the methods
 * that unbox it throw.
 */
package de.talnolor.jni;

public class HLibString {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long __c0();
    private native long __c1(String text, int textLength);
    private native long __c2(long value);
    private native void __d(long value);

    private native boolean __m5(long value);
    private native boolean __m6(long value);
    private native String __m7(long value, int textLength);
    private native String __m8(long value, int textLength);

    public HLibString() {
        // Natives initialisieren
        handle = __c0();
    }

    public HLibString(String text, int textLength) {
        // Natives initialisieren
        handle = __c1(text, textLength);
    }

    public boolean isValid() {
        return __m5(handle);
    }

    public boolean isEmpty() {
        return __m6(handle);
    }

    public String getText(int textLength) {
        return __m7(handle, textLength);
    }

    /** Ueber den HLibHandle **/
    public HLibString(Long nativeHandle) {
        // Adopts a handle without a native call. HLibTrain and HLibTrainSearch use this only for
        // nonzero pointers and return null for 0.
        handle = nativeHandle;
    }

    public Long getHandle() {
        return handle;
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibString))
            return false;

        return handle.equals(((HLibString) compareWith).handle);
    }

    @Override
    public int hashCode() {
        return handle.hashCode();
    }

    public void release() {
        __d(handle);
        handle = null;
    }
}
