/*
 * Gathers scan results from onLeScan, which may run on another thread, into a list guarded by its
 * own lock. BleManager reads the timeout to schedule the stop and then takes a copy through
 * getFoundDevices.
 */
package com.pelrilia.btdevicesdk.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * An LE scan that lasts timeoutMillis. Each device seen is kept once, and all of them are handed
 * to onDeviceFound when the scan ends.
 */
public abstract class ListScanCallback implements BluetoothAdapter.LeScanCallback {

    private final long timeoutMillis;
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    public ListScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (devices) {
            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // device keep a single entry.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }
    }

    public abstract void onDeviceFound(BluetoothDevice[] devices);

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public BluetoothDevice[] getFoundDevices() {
        synchronized (devices) {
            // A copy taken under the lock, so later results do not change the array already handed
            // out; no results give an empty array, not null.
            return devices.toArray(new BluetoothDevice[0]);
        }
    }
}
