/*
 * Wraps a native station board query that is set up through setters: location, arrivals versus
 * departures, a date and time with a window, filtering, expansion and numbered options. Each
 * setter forwards the stored handle plus its argument. Wrapper arguments are passed as their
 * handles, with null sent as 0. Instances come from HLibKernelStationBoard.createRequest or from
 * the no-argument constructor.
 */
package de.talnolor.jni;

public class HLibStationBoardRequest {
    protected Long handle = null;
    protected boolean released = false;

    private native long __c10();

    public HLibStationBoardRequest() {
        handle = new Long(__c10());
    }

    private native void __d(long handle);

    private native void __m11(long handle,long locationHandle);

    /**
     * A null location goes through as 0, while a location whose handle was cleared by dispose
     * throws NullPointerException here when it is unboxed.
     */
    public void setLocation(HLibLocation location) {
        __m11(handle, location == null ? 0 : location.getHandle().longValue());
    }

    private native long __m12(long handle);

    private native boolean __m13(long handle,long locationHandle);

    public boolean isLocationSet(HLibLocation location) {
        return __m13(handle, location == null ? 0 : location.getHandle().longValue());
    }

    private native long __m14(long handle);

    private native void __m15(long handle,boolean arrivals);

    public void setArrivals(boolean arrivals) {
        __m15(handle, arrivals);
    }

    private native boolean __m16(long handle);

    private native void __m17(long handle,long dateHandle,long timeHandle);

    private native long __m18(long handle);

    private native long __m19(long handle);

    private native void __m20(long handle,long dateHandle,long timeHandle);

    private native long __m21(long handle);

    private native long __m22(long handle);

    private native void __m23(long handle,long dateHandle,long timeHandle,int window);

    /**
     * Date and time are converted separately, so either may be null and arrive as handle 0, and
     * window is forwarded unchanged.
     */
    public void setTimeWindow(HLibDate date,HLibTime time,int window) {
        __m23(handle, date == null ? 0 : date.getHandle().longValue(), time == null ? 0 : time.getHandle().longValue(), window);
    }

    private native void __m24(long handle,boolean filter);

    public void setFilter(boolean filter) {
        __m24(handle, filter);
    }

    private native boolean __m25(long handle);

    private native void __m26(long handle,boolean expanded);

    public void setExpanded(boolean expanded) {
        __m26(handle, expanded);
    }

    private native boolean __m27(long handle);

    private native void __m28(long handle,int option,boolean onoff);

    /**
     * option and onoff are forwarded unchanged, and the call returns nothing, so success is not
     * reported back to the caller.
     */
    public void setOption(int option,boolean onoff) {
        __m28(handle, option, onoff);
    }

    private native boolean __m29(long handle,int option);

    public HLibStationBoardRequest(Long handle) {
        this.handle = handle;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HLibStationBoardRequest)) {
            return false;
        } else {
            return handle.equals(((HLibStationBoardRequest)obj).handle);
        }
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
