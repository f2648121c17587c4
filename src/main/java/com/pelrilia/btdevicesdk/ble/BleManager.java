/*
 * Wraps the platform BluetoothAdapter and a single BluetoothGatt. scanDevice gathers devices for a
 * fixed time, and scanMacAndConnect scans until one address appears and then opens the link.
 * writeDevice, notify and stopNotify act on characteristics of that link. One
 * BluetoothGattCallback per connection sends link events to the caller's BleGattCallback, and
 * sends results for each characteristic UUID to callbacks kept in two maps. Each operation reads
 * the volatile link field once into a local, so a concurrent clear cannot change the link it is
 * working on.
 */
package com.pelrilia.btdevicesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelrilia.btdevicesdk.ble.conn.BleCharacterCallback;
import com.pelrilia.btdevicesdk.ble.conn.BleGattCallback;
import com.pelrilia.btdevicesdk.ble.exception.BleException;
import com.pelrilia.btdevicesdk.ble.scan.ListScanCallback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's Bluetooth LE layer: scans, holds one GATT link, writes characteristics and hands on
 * their notifications. Timeouts run on the main looper.
 */
public class BleManager {

    /**
     * The Client Characteristic Configuration descriptor from the Bluetooth standard; writing it
     * is what makes the remote side start or stop sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by characteristic UUID, so there is at most one pending write callback per
     * characteristic: a second write before the first completes replaces the first callback.
     */
    private final Map<UUID, BleCharacterCallback> writeCallbacks = new ConcurrentHashMap<UUID, BleCharacterCallback>();
    /**
     * Concurrent maps, because GATT callbacks arrive on a platform thread while callers register
     * from their own threads.
     */
    private final Map<UUID, BleCharacterCallback> notifyCallbacks = new ConcurrentHashMap<UUID, BleCharacterCallback>();
    /**
     * Set and cleared by the connection callback and by closeBluetoothGatt, and read by callers on
     * other threads, hence volatile.
     */
    private volatile BluetoothGatt bluetoothGatt;
    // set by closeBluetoothGatt, so that the link it closes is not reported as a failure
    private volatile boolean closedOnPurpose;

    public BleManager(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void enableBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth; this check only covers
        // enableBluetooth.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Checks only the package manager's LE feature flag, not whether the adapter is switched on.
     */
    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public int getBluetoothState() {
        return bluetoothAdapter.getState();
    }

    /**
     * When the platform refuses to start the scan it returns false and schedules nothing.
     * Otherwise the stop is posted with no token and nothing here removes it, so it always runs at
     * the callback's timeout on the main looper and delivers the whole list at once.
     */
    public boolean scanDevice(final ListScanCallback callback) {
        if (!bluetoothAdapter.startLeScan(callback)) {
            return false;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(callback);
                callback.onDeviceFound(callback.getFoundDevices());
            }
        }, callback.getTimeoutMillis());
        return true;
    }

    public boolean scanMacAndConnect(final String mac, long timeoutMillis, final boolean autoConnect,
                                     final BleGattCallback callback) {
        final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The address is compared ignoring case. On a match the timeout posted below is
                // removed first, using this callback object as its token, so onNotFoundDevice
                // cannot fire after a connection has started.
                if (device.getAddress().equalsIgnoreCase(mac)) {
                    handler.removeCallbacksAndMessages(this);
                    bluetoothAdapter.stopLeScan(this);
                    connect(device, autoConnect, callback);
                }
            }
        };
        if (!bluetoothAdapter.startLeScan(scanCallback)) {
            return false;
        }
        // postAtTime is used because it takes a token, the scan callback, which the match handler
        // removes. The deadline is in SystemClock.uptimeMillis, the clock Handler schedules by,
        // e.g. now plus 10 000 ms.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);
                callback.onNotFoundDevice();
            }
        }, scanCallback, SystemClock.uptimeMillis() + timeoutMillis);
        return true;
    }

    private void connect(BluetoothDevice device, boolean autoConnect, final BleGattCallback callback) {
        // Cleared for each new link, so that a drop after an earlier deliberate close is reported
        // again.
        closedOnPurpose = false;
        // The field takes the returned link at once and again on STATE_CONNECTED, so writes can
        // find the link as soon as it is up.
        bluetoothGatt = device.connectGatt(context, autoConnect, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    bluetoothGatt = gatt;
                    callback.onConnectSuccess(gatt, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !closedOnPurpose) {
                    bluetoothGatt = null;
                    gatt.close();
                    callback.onConnectFailure(new BleException(status, "the link to " + gatt.getDevice().getAddress() + " failed"));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // BleManager never calls discoverServices itself, so this fires only if the caller
                // starts discovery.
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // remove rather than get: a write callback hears exactly one result and leaves the
                // map. A completion with no registered callback is ignored.
                BleCharacterCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
                if (writeCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCallback.onSuccess(characteristic);
                } else {
                    writeCallback.onFailure(new BleException(status, "write to " + characteristic.getUuid() + " failed"));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // get rather than remove: a notify listener stays registered and hears every
                // change until stopNotify.
                BleCharacterCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                if (notifyCallback != null) {
                    notifyCallback.onSuccess(characteristic);
                }
            }
        });
    }

    /**
     * Reports failure through the callback, never by throwing, when there is no link, no such
     * service or no such characteristic.
     */
    public void writeDevice(String serviceUuid, String characteristicUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onFailure(new BleException(BluetoothGatt.GATT_FAILURE, "no link or no characteristic " + characteristicUuid));
            return;
        }
        // The callback is registered before the write starts, so a fast completion on the GATT
        // thread finds it; a refused write takes it back out and fails at once.
        writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            writeCallbacks.remove(characteristic.getUuid());
            callback.onFailure(new BleException(BluetoothGatt.GATT_FAILURE, "write to " + characteristicUuid + " was refused"));
        }
    }

    /**
     * Turns notification on locally, then registers the listener, then writes the descriptor. The
     * boolean only reflects the descriptor step, so false from that step still leaves the listener
     * in the map.
     */
    public boolean notify(String serviceUuid, String characteristicUuid, BleCharacterCallback callback) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onFailure(new BleException(BluetoothGatt.GATT_FAILURE, "cannot notify " + characteristicUuid));
            return false;
        }
        notifyCallbacks.put(characteristic.getUuid(), callback);
        return writeClientConfig(gatt, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean stopNotify(String serviceUuid, String characteristicUuid) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // The listener goes first, so nothing reaches it afterwards even if disabling on the
        // remote side fails.
        notifyCallbacks.remove(characteristic.getUuid());
        gatt.setCharacteristicNotification(characteristic, false);
        return writeClientConfig(gatt, characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Notifications and indications are both turned off by the same descriptor value.
     */
    public boolean stopIndicate(String serviceUuid, String characteristicUuid) {
        return stopNotify(serviceUuid, characteristicUuid);
    }

    public void closeBluetoothGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        // The field is cleared before the close so other threads see no link. The close is flagged
        // as deliberate before disconnect, so the STATE_DISCONNECTED that follows is not reported
        // as a failure. With no link it does nothing.
        bluetoothGatt = null;
        if (gatt != null) {
            closedOnPurpose = true;
            gatt.disconnect();
            gatt.close();
        }
    }

    public void handleException(BleException exception) {
        Log.e("BleManager", exception.toString());
    }

    /**
     * Null when there is no link or no such service; UUID.fromString throws
     * IllegalArgumentException on a malformed UUID string.
     */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * False when the characteristic has no configuration descriptor; true only means the platform
     * accepted the write request, not that the remote side applied it.
     */
    private static boolean writeClientConfig(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }
}
