/*
 * Wraps a native list of connections. getConnectionCount returns the size the native side reports,
 * and getConnection wraps the handle at an index in a new HLibConnection, or returns null when the
 * native call yields zero. Equality and hashing follow the handle.
 */
package de.talnolor.jni;

public class HLibConnectionResult {
    protected Long handle = null;
    protected boolean released = false;

    private native long __m4(long handle,int i);

    public HLibConnection getConnection(int i) {
        long result = __m4(handle, i);
        return result == 0 ? null : new HLibConnection(new Long(result));
    }

    private native int __m5(long handle);

    public int getConnectionCount() {
        return __m5(handle);
    }

    public HLibConnectionResult(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibConnectionResult)) {
            return false;
        } else {
            return handle.equals(((HLibConnectionResult)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
