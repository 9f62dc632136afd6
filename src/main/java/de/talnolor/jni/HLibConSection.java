/*
 * Wraps a native section of a connection, as returned by HLibConnection.getSection. Each accessor
 * forwards the stored handle. Accessors for stops, times, train handles and journey attributes
 * wrap a non-zero result in a new wrapper object and return null for zero. Stops are reached by
 * index or as the departure and arrival stop, and attributes take two indices. Equality and
 * hashing follow the handle value.
 */
package de.talnolor.jni;

public class HLibConSection {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c3(long handle);

    private native void __d(long handle);

    private native long __m10(long handle);

    private native long __m11(long handle);

    private native long __m12(long handle);

    private native long __m13(long handle,int i);

    public HLibBasicStop getStop(int i) {
        long result = __m13(handle, i);
        return result == 0 ? null : new HLibBasicStop(new Long(result));
    }

    private native int __m14(long handle);

    public int getType() {
        return __m14(handle);
    }

    private native long __m15(long handle);

    public HLibTrainHandle getTrainHandle() {
        long result = __m15(handle);
        return result == 0 ? null : new HLibTrainHandle(new Long(result));
    }

    private native boolean __m5(long handle);

    private native int __m6(long handle);

    public int getAttributeCount() {
        return __m6(handle);
    }

    private native long __m7(long handle,int i,int j);

    /**
     * Both indices are forwarded to native code unchecked, and a zero native result yields null
     * rather than a wrapper.
     */
    public HLibJourneyAttribute getAttribute(int i,int j) {
        long result = __m7(handle, i, j);
        return result == 0 ? null : new HLibJourneyAttribute(new Long(result));
    }

    private native int __m8(long handle,int i);

    public int getStopOffset(int i) {
        return __m8(handle, i);
    }

    private native long __m9(long handle);

    public HLibBasicStop getDepartureStop() {
        long result = __m9(handle);
        return result == 0 ? null : new HLibBasicStop(new Long(result));
    }

    /**
     * getArrivalStop and getDepartureTime use natives declared near the top of the class, __m10
     * and __m11, not the ones beside them.
     */
    public HLibBasicStop getArrivalStop() {
        long result = __m10(handle);
        return result == 0 ? null : new HLibBasicStop(new Long(result));
    }

    public HLibTime getDepartureTime() {
        long result = __m11(handle);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    public HLibConSection(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibConSection)) {
            return false;
        } else {
            return handle.equals(((HLibConSection)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * Frees the native section, then nulls the handle, so each later call fails with
     * NullPointerException when it unboxes the handle.
     */
    public void dispose() {
        __d(handle);
        handle = null;
    }
}
