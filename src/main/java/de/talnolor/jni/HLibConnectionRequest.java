/*
 * Wraps a native connection query that is filled in through setters and then submitted. Locations,
 * times and dates travel as the handles of their wrapper objects, with a null wrapper sent as
 * handle 0. Each setter returns the native boolean result. The static helpers call native
 * functions with 0 as the handle argument, because they do not act on an instance.
 */
package de.talnolor.jni;

public class HLibConnectionRequest {
    protected Long handle = null;
    protected boolean released = false;

    private native long __m10(long handle,int i,int[] iArray,int j);

    private native boolean __m11(long handle,int i,int j);

    private native boolean __m12(long handle,long l);

    private native long __m13(long handle);

    private native boolean __m14(long handle,long l);

    private native long __m15(long handle);

    private native boolean __m16(long handle,int i);

    private native int __m17(long handle);

    private native boolean __m18(long handle,int i,int j,boolean b);

    private native boolean __m19(long handle,int i,int j,boolean b);

    private native boolean __m20(long handle,int i,int j);

    private native boolean __m21(long handle,int i,int j);

    private native boolean __m22(long handle,int i);

    private native int __m23(long handle);

    private native boolean __m24(long handle,int i);

    private native int __m25(long handle);

    private native boolean __m26(long handle,int i);

    private native int __m27(long handle);

    private native boolean __m28(long handle,int i);

    private native int __m29(long handle);

    private native void __m3(long handle);

    /**
     * Passes only the handle, so submit works from whatever the setters have already stored on the
     * native request.
     */
    public void submit() {
        __m3(handle);
    }

    private static native int __m33(long handle);

    private static native int __m34(long handle);

    private native int __m35(long handle);

    private static native int __m4(long handle,int i);

    /**
     * Static, so it passes 0 in place of an instance handle, and the result does not depend on any
     * request object.
     */
    public static int getOption(int i) {
        return __m4(0, i);
    }

    private native boolean __m5(long handle,int i,long l);

    /**
     * A null location is sent as handle 0. A non-null location whose handle was already cleared by
     * dispose throws NullPointerException when it is unboxed here.
     */
    public boolean setLocation(int i,HLibLocation location) {
        return __m5(handle, i, location == null ? 0 : location.getHandle().longValue());
    }

    private native boolean __m6(long handle,int i,long l,int j);

    private native boolean __m7(long handle,int i,long l,int j,int k);

    /**
     * Uses the same null-to-zero handling as setLocation and forwards the two extra ints
     * unchanged.
     */
    public boolean setLocationRange(int i,HLibLocation location,int j,int k) {
        return __m7(handle, i, location == null ? 0 : location.getHandle().longValue(), j, k);
    }

    private static native int __m8(long handle,long l);

    public static int getLocationOption(HLibLocation location) {
        return __m8(0, location == null ? 0 : location.getHandle().longValue());
    }

    private native long __m9(long handle,int i);

    /**
     * setOption, setTime, setDate, setFlag, setFilter and setExcludeFilter each forward to a
     * single native call declared above and return its boolean.
     */
    public boolean setOption(int i,int j) {
        return __m11(handle, i, j);
    }

    public boolean setTime(HLibTime time) {
        return __m12(handle, time == null ? 0 : time.getHandle().longValue());
    }

    public boolean setDate(HLibDate date) {
        return __m14(handle, date == null ? 0 : date.getHandle().longValue());
    }

    public boolean setFlag(int i) {
        return __m16(handle, i);
    }

    public boolean setFilter(int i,int j,boolean b) {
        return __m18(handle, i, j, b);
    }

    public boolean setExcludeFilter(int i,int j,boolean b) {
        return __m19(handle, i, j, b);
    }

    /**
     * A static query with a 0 handle: the value comes from the native side, not from this request.
     */
    public static int getMaxCount() {
        return __m33(0);
    }

    public HLibConnectionRequest(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibConnectionRequest)) {
            return false;
        } else {
            return handle.equals(((HLibConnectionRequest)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
