/*
 * Keeps the GATT status next to the message; toString puts both on one line, which is what
 * BleManager.handleException logs.
 */
package com.pelrilia.btdevicesdk.ble.exception;

/**
 * What failed on the Bluetooth link: a GATT status and a description.
 */
public class BleException extends Exception {

    private final int gattStatus;

    public BleException(int gattStatus, String description) {
        super(description);
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "BleException{gattStatus=" + gattStatus + ", description=" + getMessage() + "}";
    }
}
