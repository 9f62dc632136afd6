/*
 * Exposes the native kernel through static calls for configuration, status and error queries,
 * messages and the version string. It also provides the factories for connection requests and
 * results. Each static method passes 0 in place of an instance handle, so no HLibTalnolorKernel
 * object is needed to call them. The instance handle set by the constructor is used only by equals
 * and hashCode.
 */
package de.talnolor.jni;

public class HLibTalnolorKernel {
    protected Long handle = null;
    protected boolean released = false;

    private native long __cdefault();

    public HLibTalnolorKernel() {
        handle = new Long(__cdefault());
    }

    private native void __d(long handle);

    private static native long __m0(long handle);

    public static HLibString getVersion() {
        long result = __m0(0);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private static native int __m1(long handle);

    public static int getLastError() {
        return __m1(0);
    }

    private static native boolean __m17(long handle);

    private static native int __m5(long handle);

    private static native int __m6(long handle);

    private static native long __m2(long handle,int i,int j);

    /**
     * Both ints are forwarded unchanged, and a zero native result comes back as null rather than
     * as an empty HLibString.
     */
    public static HLibString getMessage(int i,int j) {
        long result = __m2(0, i, j);
        return result == 0 ? null : new HLibString(new Long(result));
    }

    private static native void __m3(long handle,int i);

    public static void setLanguage(int i) {
        __m3(0, i);
    }

    private static native void __m4(long handle,int i);

    public static void setTimeout(int i) {
        __m4(0, i);
    }

    private static native int __m15(long handle);

    private static native boolean __m7(long handle,String string);

    /**
     * The Java String is handed straight to native code, and a null argument is passed as null,
     * unlike the wrapper arguments elsewhere, which become handle 0.
     */
    public static boolean loadConfig(String string) {
        return __m7(0, string);
    }

    private static native boolean __m8(long handle,int i,boolean b);

    public static boolean setOption(int i,boolean b) {
        return __m8(0, i, b);
    }

    private static native boolean __m9(long handle);

    private static native long __m10(long handle);

    /**
     * Each call wraps the returned handle in a new HLibConnectionRequest, or gives null when the
     * native call returns zero, so callers check for null before calling setters or submit.
     */
    public static HLibConnectionRequest createConnectionRequest() {
        long result = __m10(0);
        return result == 0 ? null : new HLibConnectionRequest(new Long(result));
    }

    private static native long __m11(long handle);

    public static HLibConnectionResult createConnectionResult() {
        long result = __m11(0);
        return result == 0 ? null : new HLibConnectionResult(new Long(result));
    }

    private static native boolean __m12(long handle);

    public static boolean isInitialized() {
        return __m12(0);
    }

    private static native boolean __m13(long handle,boolean b);

    public static boolean setDebug(boolean b) {
        return __m13(0, b);
    }

    private static native boolean __m14(long handle);

    public static boolean isRunning() {
        return __m14(0);
    }

    private static native int __m18(long handle);

    public static int getStatus() {
        return __m18(0);
    }

    private static native void __m19(long handle);

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibTalnolorKernel)) {
            return false;
        } else {
            return handle.equals(((HLibTalnolorKernel)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
