/*
 * Holds one reading of the monitor's state: work step, work mode, error code and the current test
 * value, as plain ints with setters and getters. Nothing checks their ranges, and a field that was
 * never set reads 0.
 */
package com.pelrilia.btdevicesdk.bean;

/**
 * The monitor's state as NIBPPacketParser reads it; the current test value is the cuff pressure.
 */
public class DeviceStateData {
    private int workStep;
    private int workMode;
    private int errorCode;
    private int currentTestValue;

    public void setWorkStep(int workStep) {
        this.workStep = workStep;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCurrentTestValue(int currentTestValue) {
        this.currentTestValue = currentTestValue;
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
