/*
 * Wraps a native attribute object behind a boxed handle. Both public getters pass that handle to a
 * native call and turn a non-zero result into a new HLibString, or return null for zero. Equality
 * and hashing follow the handle value. dispose frees the native side and clears the handle, so it
 * has to be the last call on the object.
 */
package de.talnolor.jni;

public class HLibAttribute {
    protected Long handle = null;
    protected boolean released = false;

    private native void __d(long handle);

    private native short __m10(long handle);

    private native long __m11(long handle);

    public HLibString getValue() {
        long result = __m11(handle);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native long __m12(long handle);

    public HLibString getName() {
        long result = __m12(handle);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private native boolean __m7(long handle);

    private native int __m8(long handle);

    private native short __m9(long handle);

    public HLibAttribute(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibAttribute)) {
            return false;
        } else {
            return handle.equals(((HLibAttribute)obj).handle);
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
