/*
 * Runs a native nearby-location search through static calls. searchAround sends a longitude,
 * latitude and radius, and getRequestHandle returns a long. getNearLocation wraps the native
 * result for an index as an HLibLocation, and clear calls a native function with no further
 * arguments. Every static call passes 0 as its handle argument.
 */
package de.talnolor.jni;

public class HLibNearSearch {
    protected Long handle = null;
    protected boolean released = false;

    private native long __cdefault();

    public HLibNearSearch() {
        handle = new Long(__cdefault());
    }

    private native void __d(long handle);

    private static native boolean __m0(long handle,long stringHandle,int maxResults);

    private static native boolean __m1(long handle,long longitude,long latitude,int radius);

    public static boolean searchAround(long longitude,long latitude,int radius) {
        return __m1(0, longitude, latitude, radius);
    }

    private static native long __m2(long handle);

    public static long getRequestHandle() {
        return __m2(0);
    }

    private static native long __m3(long handle,long index);

    /**
     * Returns null when the native call yields zero, so a caller stepping through indices can stop
     * on null.
     */
    public static HLibLocation getNearLocation(long index) {
        long result = __m3(0, index);
        return result == 0 ? null : new HLibLocation(new Long(result));
    }

    private static native int __m4(long handle,long index);

    private static native void __m5(long handle);

    public static void clear() {
        __m5(0);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibNearSearch)) {
            return false;
        } else {
            return handle.equals(((HLibNearSearch)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
