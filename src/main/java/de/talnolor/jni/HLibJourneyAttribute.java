/*
 * Wraps a native journey attribute, as handed out by HLibConSection.getAttribute, and exposes its
 * value as an HLibAttribute. Equality and hashing follow the handle.
 */
package de.talnolor.jni;

public class HLibJourneyAttribute {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c0(long handle);

    private native void __d(long handle);

    private native long __m6(long handle);

    /**
     * Returns a new HLibAttribute around the native result, or null when that result is zero.
     */
    public HLibAttribute getValue() {
        long result = __m6(handle);
        return result == 0 ? null : new HLibAttribute(new Long(result));
    }

    private native boolean __m7(long handle);

    private native short __m8(long handle);

    private native short __m9(long handle);

    public HLibJourneyAttribute(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibJourneyAttribute)) {
            return false;
        } else {
            return handle.equals(((HLibJourneyAttribute)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
