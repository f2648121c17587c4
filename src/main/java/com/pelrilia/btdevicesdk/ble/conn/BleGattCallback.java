/*
 * BleManager calls the three abstract methods itself: onNotFoundDevice when the address scan times
 * out, the other two when the link comes up or drops unexpectedly.
 */
package com.pelrilia.btdevicesdk.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.pelrilia.btdevicesdk.ble.exception.BleException;

/**
 * Hears a connection made by BleManager.scanMacAndConnect. onServicesDiscovered is handed on
 * from the link as it comes.
 */
public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onNotFoundDevice();

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onConnectFailure(BleException exception);
}
