/*
 * Wraps a native stop record reached through a handle. Each query forwards the stored handle, and
 * the object-returning queries wrap a non-zero result in a fresh HLibLocation, HLibString or
 * HLibTime, returning null for zero.
 */
package de.talnolor.jni;

public class HLibBasicStop {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c3(long handle);

    private native void __d(long handle);

    private native boolean __m5(long handle);

    public boolean isCancelled() {
        return __m5(handle);
    }

    private native long __m6(long handle);

    public HLibLocation getLocation() {
        long result = __m6(handle);
        return result == 0 ? null : new HLibLocation(new Long(result));
    }

    private native long __m7(long handle,int i);

    /**
     * The index i reaches native code unchanged, with no range check on the Java side, and a zero
     * result comes back as null.
     */
    public HLibString getStationName(int i) {
        long result = __m7(handle, i);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m8(long handle,int i);

    public HLibTime getArrivalTime(int i) {
        long result = __m8(handle, i);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    private native boolean __m9(long handle,int i);

    public boolean hasFlag(int i) {
        return __m9(handle, i);
    }

    public HLibBasicStop(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibBasicStop)) {
            return false;
        } else {
            return handle.equals(((HLibBasicStop)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * After dispose the handle is null, so any later call that unboxes it throws
     * NullPointerException.
     */
    public void dispose() {
        __d(handle);
        handle = null;
    }
}
