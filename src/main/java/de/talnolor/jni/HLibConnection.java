/*
 * Wraps one native connection taken from HLibConnectionResult. Departure, arrival and duration
 * come back as HLibTime wrappers, the date as an HLibDate and the title as an HLibString. Numbered
 * sections come back as HLibConSection objects. Each getter forwards the stored handle and maps a
 * zero native return to null. getSection takes an index that Java does not check, and
 * getSectionCount reports a count from the native side.
 */
package de.talnolor.jni;

public class HLibConnection {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c3(long handle);

    private native void __d(long handle);

    private native int __m9(long handle);

    private native long __m5(long handle);

    public HLibTime getDepartureTime() {
        long result = __m5(handle);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    private native long __m6(long handle);

    public HLibTime getArrivalTime() {
        long result = __m6(handle);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    private native long __m7(long handle);

    public HLibTime getDuration() {
        long result = __m7(handle);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    private native long __m8(long handle);

    /**
     * Returns the native long directly: unlike the object getters there is no zero-to-null
     * mapping, so zero here is a plain count.
     */
    public long getChangeCount() {
        return __m8(handle);
    }

    private native int __m13(long handle);

    public int getSectionCount() {
        return __m13(handle);
    }

    private native long __m10(long handle);

    public HLibDate getDate() {
        long result = __m10(handle);
        return result == 0 ? null : new HLibDate(new Long(result));
    }

    private native long __m11(long handle);

    public HLibString getTitle() {
        long result = __m11(handle);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m12(long handle,int i);

    /**
     * Each call builds a new HLibConSection wrapper, so == between results says nothing, while
     * equals compares the handle values.
     */
    public HLibConSection getSection(int i) {
        long result = __m12(handle, i);
        return result == 0 ? null : new HLibConSection(new Long(result));
    }

    public HLibConnection(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibConnection)) {
            return false;
        } else {
            return handle.equals(((HLibConnection)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }

    public void dispose() {
        __d(handle);
        handle = null;
    }
}
