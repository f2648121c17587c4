/*
 * One listener type serves both one-shot write results and repeated notifications; BleManager
 * fails it for a missing link or characteristic, or for a refused write.
 */
package com.pelrilia.btdevicesdk.ble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelrilia.btdevicesdk.ble.exception.BleException;

/**
 * Hears the outcome of a characteristic write, or each notified characteristic.
 */
public interface BleCharacterCallback {
    void onSuccess(BluetoothGattCharacteristic characteristic);

    void onFailure(BleException exception);
}
