/*
 * Drives a native train search held by one handle. search passes the handles of its criteria
 * objects together with a result limit, and getCount reports the number of hits. The getters each
 * read one hit by index, wrapping nonzero native pointers as HLibString or HLibTrainHandle and
 * returning null for 0. cancel forwards to native, and equality and hash code follow the handle.
 */
package de.talnolor.jni;

public class HLibTrainSearch {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long __c1();
    private native void __d(long value);
    private native long __m10(long value, long resultIndex);
    private native void __m11(long value);
    private native boolean __m3(long value, long type, long geoPos, long day, long time, long name, long shape, long maxCount);
    private native int __m4(long value);
    private native long __m5(long value);
    private native long __m6(long value, long resultIndex);
    private native long __m7(long value, long resultIndex);
    private native long __m8(long value, long resultIndex);
    private native long __m9(long value, long resultIndex);

    public HLibTrainSearch() {
        // Natives initialisieren
        handle = __c1();
    }

    public boolean search(HLibString type, HLibLocation geoPos, HLibDate day, HLibTime time, HLibString name, HLibString shape, long maxCount) {
        // Each criterion is optional, and null becomes 0. A criterion whose handle was released
        // throws here when its null Long is unboxed. The boolean comes from the native call.
        return __m3(handle,
                type == null ? 0 : type.getHandle(),
                geoPos == null ? 0 : geoPos.getHandle(),
                day == null ? 0 : day.getHandle(),
                time == null ? 0 : time.getHandle(),
                name == null ? 0 : name.getHandle(),
                shape == null ? 0 : shape.getHandle(),
                maxCount);
    }

    public long getCount() {
        // The count is a long, matching the long indexes the getters take.
        return __m5(handle);
    }

    public HLibString getTrainName(long resultIndex) {
        long ptr = __m6(handle, resultIndex);
        // A 0 pointer means this result has no text and yields null. The same rule applies to the
        // category and direction getters below.
        return ptr == 0 ? null : new HLibString(ptr);
    }

    public HLibString getCategory(long resultIndex) {
        long ptr = __m8(handle, resultIndex);
        return ptr == 0 ? null : new HLibString(ptr);
    }

    public HLibString getDirection(long resultIndex) {
        long ptr = __m9(handle, resultIndex);
        return ptr == 0 ? null : new HLibString(ptr);
    }

    public HLibTrainHandle getTrainHandle(long resultIndex) {
        long ptr = __m10(handle, resultIndex);
        // Each call makes a new wrapper, so repeated calls for one hit give distinct objects that
        // still compare equal by handle.
        return ptr == 0 ? null : new HLibTrainHandle(ptr);
    }

    public void cancel() {
        __m11(handle);
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibTrainSearch))
            return false;

        return handle.equals(((HLibTrainSearch) compareWith).handle);
    }

    @Override
    public int hashCode() {
        return handle.hashCode();
    }
}
