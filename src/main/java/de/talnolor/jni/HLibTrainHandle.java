/*
 * Wraps a native train handle as a Long, either made by the native __c0 call or adopted as given.
 * HLibTrainSearch creates these for its results, and HLibTrain's constructor unwraps one. Equality
 * and hash code follow the handle, and release passes it to __d and nulls it.
 */
package de.talnolor.jni;

public class HLibTrainHandle {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long __c0();
    private native long __c1(long cpySrc);
    private native void __d(long value);
    private native long __m2(long value);
    private native boolean __m3(long value);

    public HLibTrainHandle() {
        // Natives initialisieren
        handle = __c0();
    }

    public boolean isValid() {
        return __m3(handle);
    }

    /** Ueber den HLibHandle **/
    public HLibTrainHandle(Long nativeHandle) {
        handle = nativeHandle;
    }

    public Long getHandle() {
        return handle;
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibTrainHandle))
            return false;

        return handle.equals(((HLibTrainHandle) compareWith).handle);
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
