package com.pelrilia.btdevicesdk.bean;

/**
 * The monitor's state as NIBPPacketParser reads it: the state byte is the work step, the mode
 * the work mode, the code the error code and the value the current test value (cuff pressure).
 */
public class DeviceStateData {
    private int workStep;
    private int workMode;
    private int errorCode;
    private int currentTestValue;

    public void setState(int state) {
        this.workStep = state;
    }

    public void setMode(int mode) {
        this.workMode = mode;
    }

    public void setCode(int code) {
        this.errorCode = code;
    }

    public void setValue(int value) {
        this.currentTestValue = value;
    }

    public int getWorkStep() {
        return workStep;
    }

    public int getWorkMode() {
        return workMode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCurrentTestValue() {
        return currentTestValue;
    }
}
