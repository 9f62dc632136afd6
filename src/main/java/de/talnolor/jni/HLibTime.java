/*
 * Wraps a native time value behind a Long handle, created empty, from milliseconds, or by adopting
 * an existing handle. The getters pass the handle to native methods and return their int results
 * unchanged. Equality and hash code follow the handle value. release hands the handle to __d and
 * nulls it, so the getters throw afterwards.
 */
package de.talnolor.jni;

public class HLibTime {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long __c0();
    private native long __c1(long millis);
    private native long __c2(int hour, int minute);
    private native void __d(long value);

    private native boolean __m3(long value);
    private native int  __m4(long value);
    private native int  __m5(long value);
    private native int  __m6(long value);
    private native long __m7(long value);
    private native int  __m8(long value);

    public HLibTime() {
        // Natives initialisieren
        handle = __c0();
    }

    public HLibTime(long millis) {
        // Natives initialisieren
        handle = __c1(millis);
    }

    public int getHours() {
        return __m4(handle);
    }

    public int getMinutes() {
        return __m5(handle);
    }

    public int getSeconds() {
        return __m6(handle);
    }

    public int getDays() {
        return __m8(handle);
    }

    /** Ueber den HLibHandle **/
    public HLibTime(Long nativeHandle) {
        // Adopts the given handle as is. A null handle makes the getters, equals and hashCode
        // throw on unboxing.
        handle = nativeHandle;
    }

    public Long getHandle() {
        return handle;
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibTime))
            return false;

        return handle.equals(((HLibTime) compareWith).handle);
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
