/*
 * Runs a native text search for locations through static calls. searchStart and searchAny pass an
 * HLibString handle and a result limit, and getSearchHandle returns a long. getResult takes such a
 * long and wraps the native result as an HLibLocation, or returns null for zero. Every static call
 * passes 0 as its own handle.
 */
package de.talnolor.jni;

public class HLibNGramSearch {
    protected Long handle = null;
    protected boolean released = false;

    private native long __cdefault();

    public HLibNGramSearch() {
        handle = new Long(__cdefault());
    }

    private native void __d(long handle);

    private static native boolean __m0(long handle,long stringHandle,int maxResults);

    /**
     * A null string is sent as handle 0, and maxResults is forwarded unchecked.
     */
    public static boolean searchStart(HLibString string,int maxResults) {
        return __m0(0, string == null ? 0 : string.getHandle().longValue(), maxResults);
    }

    private static native boolean __m1(long handle,long stringHandle,int maxResults);

    public static boolean searchAny(HLibString string,int maxResults) {
        return __m1(0, string == null ? 0 : string.getHandle().longValue(), maxResults);
    }

    private static native long __m2(long handle);

    public static long getSearchHandle() {
        return __m2(0);
    }

    private static native long __m3(long handle,long searchHandle);

    public static HLibLocation getResult(long searchHandle) {
        long result = __m3(0, searchHandle);
        return result == 0 ? null : new HLibLocation(new Long(result));
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibNGramSearch)) {
            return false;
        } else {
            return handle.equals(((HLibNGramSearch)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
