/*
 * Gives static access to a native station board service. createRequest yields an
 * HLibStationBoardRequest, isReady returns a native boolean, getResult wraps the native result as
 * an HLibStationBoardResult, and clear acts on the service as a whole. Each static method passes 0
 * in place of an instance handle. Only the constructor fills the instance handle that equals and
 * hashCode use.
 */
package de.talnolor.jni;

public class HLibKernelStationBoard {
    protected Long handle = null;
    protected boolean released = false;

    private native long __cdefault();

    public HLibKernelStationBoard() {
        handle = new Long(__cdefault());
    }

    private native void __d(long handle);

    private static native void __m0(long handle);

    public static void clear() {
        __m0(0);
    }

    private static native void __m1(long handle);

    private static native long __m2(long handle);

    public static HLibStationBoardRequest createRequest() {
        long result = __m2(0);
        return result == 0 ? null : new HLibStationBoardRequest(new Long(result));
    }

    private static native long __m3(long handle);

    public static HLibStationBoardResult getResult() {
        long result = __m3(0);
        return result == 0 ? null : new HLibStationBoardResult(new Long(result));
    }

    private static native boolean __m4(long handle);

    public static boolean isReady() {
        return __m4(0);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibKernelStationBoard)) {
            return false;
        } else {
            return handle.equals(((HLibKernelStationBoard)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
