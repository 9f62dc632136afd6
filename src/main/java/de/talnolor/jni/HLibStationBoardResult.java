/*
 * Wraps a native station board result that holds a list of entries. getCount returns the entry
 * count and isComplete a native flag. The indexed getters return each entry's station name,
 * location, platform, direction, time and train handle as new wrapper objects, or null where the
 * native call gives zero. Equality follows the handle.
 */
package de.talnolor.jni;

public class HLibStationBoardResult {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c3();

    public HLibStationBoardResult() {
        handle = new Long(__c3());
    }

    private native void __d(long handle);

    private native long __m10(long handle,int i);

    public HLibLocation getLocation(int i) {
        long result = __m10(handle, i);
        return result == 0 ? null : new HLibLocation(new Long(result));
    }

    private native long __m11(long handle,int i);

    public HLibString getPlatform(int i) {
        long result = __m11(handle, i);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m12(long handle,int i);

    public HLibString getDirection(int i) {
        long result = __m12(handle, i);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m13(long handle,int i);

    /**
     * Each indexed getter forwards i unchanged, and the Java side does not compare i with
     * getCount.
     */
    public HLibTime getTime(int i) {
        long result = __m13(handle, i);
        return result == 0 ? null : new HLibTime(new Long(result));
    }

    private native int __m14(long handle,int i);

    private native boolean __m5(long handle);

    public boolean isComplete() {
        return __m5(handle);
    }

    private native long __m6(long handle);

    private native int __m7(long handle);

    public int getCount() {
        return __m7(handle);
    }

    private native long __m8(long handle,int i);

    public HLibString getStationName(int i) {
        long result = __m8(handle, i);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m9(long handle,int i);

    /**
     * The returned HLibTrainHandle wraps a fresh boxed Long on each call, so compare results with
     * equals, which checks the handle value, rather than with ==.
     */
    public HLibTrainHandle getTrainHandle(int i) {
        long result = __m9(handle, i);
        return result == 0 ? null : new HLibTrainHandle(new Long(result));
    }

    public HLibStationBoardResult(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibStationBoardResult)) {
            return false;
        } else {
            return handle.equals(((HLibStationBoardResult)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
