/*
 * Supplies command byte arrays built in native code, each ready to be queued for a specific
 * request.
 */
package com.pelrilia.btdevicesdk.util;

public class ProtocolData {

    static {
        // Runs once, when the class is first used; if loading fails, the class does not initialise
        // and none of its methods can be called.
        System.loadLibrary("Protocol");
    }

    public static native byte[] getCurrentUserDataCountCMD();
    public static native byte[] getDeviceTimeCMD();

    public static native byte[] getStartTestCMD();
    public static native byte[] getStopTestCMD();
    public static native byte[] getUnitToMmHgCMD();
    public static native byte[] getUnitToKpaCMD();

    public static native byte[] getCurrentUserCMD();
    public static native byte[] getUserToNO0CMD();
    public static native byte[] getUserToNO1CMD();
    public static native byte[] getTestResultCMD();
    public static native byte[] getCurrentDeviceDataCMD();
    /**
     * The only command that takes arguments: the six given time fields go into the native builder.
     */
    public static native byte[] getSetTimeCMD(int year, int month, int day, int hour, int minute, int second);
}
