/*
 * Wraps a native train object, built fresh or from an HLibTrainHandle. It exposes the train's data
 * as indexed lists, each read through native calls on the one shared handle: route stops, stop
 * texts with time ranges, and attributes with code, text, hint and range. Each list has a count
 * method and getters by index. Getters that return objects wrap the native pointer they receive,
 * or return null when it is 0. Equality and hash code follow the handle, and release hands it to
 * __d and nulls it.
 */
package de.talnolor.jni;

public class HLibTrain {
    protected Long handle = null;
    protected boolean released = false;

    /** Native Methoden **/
    private native long    __c1();
    private native long    __c2(long value);
    private native void    __d(long value);
    private native int     __m10(long value);
    private native long    __m11(long value, int index);
    private native boolean __m12(long value, int index, int[] arrTime, int[] depTime);
    private native int     __m13(long value);
    private native long    __m14(long value, int index);
    private native boolean __m15(long value, int index, int[] arrTime, int[] depTime);
    private native int     __m16(long value);
    private native long    __m17(long value, int index);
    private native long    __m18(long value, int index);
    private native long    __m19(long value, int index);
    private native boolean __m20(long value, int index, int[] arrTime, int[] depTime);
    private native boolean __m3(long value);
    private native long    __m4(long value);
    private native int     __m5(long value);
    private native long    __m6(long value, int index);
    private native int     __m7(long value);
    private native long    __m8(long value, int index);
    private native boolean __m9(long value, int index, int[] arrTime, int[] depTime);

    public HLibTrain() {
        // Natives initialisieren
        handle = __c1();
    }

    public HLibTrain(HLibTrainHandle trainHandle) {
        // Natives initialisieren
        handle = __c2(trainHandle == null ? 0 : trainHandle.getHandle());
    }

    public boolean isValid() {
        return __m3(handle);
    }

    public int getRouteStopCount() {
        return __m5(handle);
    }

    public HLibBasicStop getStop(int index) {
        // The index is not checked on this side. A 0 result means there is no stop, and the method
        // returns null.
        long stopHandle = __m6(handle, index);
        return stopHandle == 0 ? null : new HLibBasicStop(Long.valueOf(stopHandle));
    }

    public int getStopCount() {
        return __m13(handle);
    }

    public HLibString getStringAt(int index) {
        long stringPtr = __m14(handle, index);
        // The long is boxed to a Long here because HLibString has no constructor taking a bare
        // long, so the handle-adopting constructor is the one chosen.
        return stringPtr == 0 ? null : new HLibString(stringPtr);
    }

    public boolean getInfoTextRange(int index, int[] out_ArrTime, int[] out_DepTime) {
        // The caller's arrays are handed to the native call, which can write into them; the
        // boolean returned is the native result.
        return __m15(handle, index, out_ArrTime, out_DepTime);
    }

    public int getAttributeCount() {
        return __m16(handle);
    }

    public HLibString getAttributeCode(int index) {
        long namePtr = __m17(handle, index);
        return namePtr == 0 ? null : new HLibString(namePtr);
    }

    public HLibString getAttributeText(int index) {
        long operatorPtr = __m18(handle, index);
        return operatorPtr == 0 ? null : new HLibString(operatorPtr);
    }

    public HLibString getRouteHint(int index) {
        long remarkPtr = __m19(handle, index);
        return remarkPtr == 0 ? null : new HLibString(remarkPtr);
    }

    /**
     * Same contract as getInfoTextRange, applied to the attribute entries counted by
     * getAttributeCount().
     */
    public boolean getAttributeRange(int index, int[] out_ArrTime, int[] out_DepTime) {
        return __m20(handle, index, out_ArrTime, out_DepTime);
    }

    /** Vergleicht objekte ueber die Handle **/
    @Override
    public boolean equals(Object compareWith) {
        if (!(compareWith instanceof HLibTrain))
            return false;

        return handle.equals(((HLibTrain) compareWith).handle);
    }

    @Override
    public int hashCode() {
        return handle.hashCode();
    }

    public void release() {
        __d(handle);
        handle = null;
    }
}
