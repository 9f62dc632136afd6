/*
 * Wraps a native date value, created empty, from a long value, or around an existing handle. Day,
 * month and year are read through the handle. getHandle lets other wrappers pass this date to
 * native calls. release frees the native date and clears the handle.
 */
package de.talnolor.jni;

public class HLibDate {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c0();

    public HLibDate() {
        handle = new Long(__c0());
    }

    private native long __c2(long l);

    /**
     * The long is handed unchanged to the native constructor, and the handle it returns is boxed
     * and stored.
     */
    public HLibDate(long value) {
        handle = new Long(__c2(value));
    }

    private native void __d(long handle);

    private native boolean __m3(long handle);

    private native long __m4(long handle);

    private native int __m5(long handle);

    public int getDay() {
        return __m5(handle);
    }

    private native int __m6(long handle);

    public int getMonth() {
        return __m6(handle);
    }

    private native int __m7(long handle);

    public int getYear() {
        return __m7(handle);
    }

    public HLibDate(Long handle) {
        this.handle = handle;
    }

    /**
     * Returns null after release. Callers that unbox it then throw NullPointerException.
     */
    public Long getHandle() {
        return handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibDate)) {
            return false;
        } else {
            return handle.equals(((HLibDate)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }

    public void release() {
        __d(handle);
        handle = null;
    }
}
