/*
 * Wraps a native location that can be built empty, from a numeric id, or around an existing
 * handle. It exposes validity, coordinates, name and type. getHandle is how requests and searches
 * pass the location to native code, and dispose frees it.
 */
package de.talnolor.jni;

public class HLibLocation {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c0();

    public HLibLocation() {
        handle = new Long(__c0());
    }

    private native long __c4(long l);

    public HLibLocation(long id) {
        handle = new Long(__c4(id));
    }

    private native long __c5(long l,long l1);

    private native long __c6(long l,long l1,long l2,long l3);

    private native void __d(long handle);

    private native boolean __m11(long handle);

    public boolean isValid() {
        return __m11(handle);
    }

    private native long __m12(long handle);

    /**
     * Coordinates come back as raw native longs, with no scaling applied in Java.
     */
    public long getLongitude() {
        return __m12(handle);
    }

    private native long __m13(long handle);

    public long getLatitude() {
        return __m13(handle);
    }

    private native long __m14(long handle);

    private native long __m15(long handle);

    /**
     * A zero native result becomes null instead of an HLibString.
     */
    public HLibString getName() {
        long result = __m15(handle);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m16(long handle);

    public long getType() {
        return __m16(handle);
    }

    private native int __m17(long handle);

    public HLibLocation(Long handle) {
        this.handle = handle;
    }

    public Long getHandle() {
        return handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibLocation)) {
            return false;
        } else {
            return handle.equals(((HLibLocation)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * After dispose getHandle returns null, so passing this location to a setter such as
     * HLibConnectionRequest.setLocation throws NullPointerException on unboxing.
     */
    public void dispose() {
        __d(handle);
        handle = null;
    }
}
