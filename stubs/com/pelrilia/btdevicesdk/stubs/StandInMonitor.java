// Stand-in for the blood-pressure monitor on Robolectric's Bluetooth shadows: it advertises,
// takes a GATT link, reads the command frames written to ff11 and answers on ff12.
package com.pelrilia.btdevicesdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInMonitor {

    public static final int UNIT_MMHG = 0x41;
    public static final int UNIT_KPA = 0x42;

    private static final UUID SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // work mode, work step and error code of NIBPDevice
    private static final int STANDBY = 1, MEASURE = 2;
    private static final int STEP_INIT = 0, STEP_TO_ZERO = 1;
    private static final int[] MEASURING_STEPS = {3, 4, 5};
    private static final int RESULT_READY = 1;

    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private volatile int writesToMiss = 0;

    private final Calendar clock = Calendar.getInstance();
    private long clockSetAt = SystemClock.uptimeMillis();
    private int user = 0;
    private int unit = UNIT_MMHG;
    private int sys, dia, pul;
    private int workMode = STANDBY, workStep = STEP_INIT, errorCode = 0, pressure = 0;
    private int measuringPolls = -1;
    private byte[] lastResult;

    public StandInMonitor(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(this::acceptLink);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Sets the reading that the cuff measures next. */
    public synchronized void setReading(int sys, int dia, int pul) {
        this.sys = sys;
        this.dia = dia;
        this.pul = pul;
    }

    public synchronized int getUnit() {
        return unit;
    }

    /** From now on it answers nothing, as a monitor out of range. */
    public void switchOff() {
        missWrites(Integer.MAX_VALUE);
    }

    /** Leaves the next command frames unanswered, as a monitor at the edge of range. */
    public void missWrites(int count) {
        writesToMiss = count;
    }

    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Each advertisement reports a fixed signal strength of -60 and an empty scan record,
            // unlike a real monitor, whose signal strength varies with distance and whose
            // advertisements carry advertising data.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    private void acceptLink(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (writesToMiss > 0) {
                    writesToMiss--;
                    return;
                }
                byte[] answer = answer(characteristic.getValue());
                if (answer != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        notifyCharacteristic.getDescriptor(CLIENT_CONFIG).getValue())) {
                    notifyCharacteristic.setValue(answer);
                    app.onCharacteristicChanged(gatt, notifyCharacteristic);
                }
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** The answer to one command frame, or null for none. */
    private synchronized byte[] answer(byte[] frame) {
        int length = frame.length - 5;
        if (length < 0 || frame[0] != 0x55 || frame[frame.length - 1] != (byte) 0xAA
                || frame[2] != length || frame[frame.length - 2] != checksum(frame, 1, length + 2)) {
            return null;
        }
        int command = frame[1] & 0xff;
        switch (command) {
            case 0x5C:
                return reply(command, user);
            case 0x6A: {
                Calendar now = now();
                return reply(command, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND));
            }
            case 0x7F:
                return lastResult;
            case 0x92:
                measure();
                return reply(command, workStep, workMode, 0, errorCode, pressure >> 8, pressure & 0xff);
            case 0x31:
                measuringPolls = 0;
                return acknowledgement();
            case 0x32:
                measuringPolls = -1;
                workMode = STANDBY;
                workStep = STEP_INIT;
                errorCode = 0;
                pressure = 0;
                return acknowledgement();
            case UNIT_MMHG:
            case UNIT_KPA:
                unit = command;
                return acknowledgement();
            case 0x50:
            case 0x51:
                user = command - 0x50;
                return acknowledgement();
            case 0x60:
                clock.set(2000 + frame[3], frame[4] - 1, frame[5], frame[6], frame[7], frame[8]);
                clockSetAt = SystemClock.uptimeMillis();
                return acknowledgement();
            default:
                return null;
        }
    }

    /** Each state query moves a measurement one step on: inflation, deflation, then its result. */
    private void measure() {
        if (measuringPolls < 0) {
            return;
        }
        if (measuringPolls < MEASURING_STEPS.length) {
            workMode = MEASURE;
            workStep = MEASURING_STEPS[measuringPolls];
            pressure = sys + 30 - 20 * measuringPolls;
            measuringPolls++;
            return;
        }
        workMode = STANDBY;
        workStep = STEP_TO_ZERO;
        errorCode = RESULT_READY;
        pressure = 0;
        measuringPolls = -1;
        Calendar now = now();
        // the byte between pulse and year is not read by the SDK
        lastResult = reply(0x7F, sys, dia, pul, 0, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private Calendar now() {
        Calendar now = (Calendar) clock.clone();
        now.add(Calendar.MILLISECOND, (int) (SystemClock.uptimeMillis() - clockSetAt));
        return now;
    }

    private static byte[] acknowledgement() {
        return new byte[]{0x55, (byte) 0xAA};
    }

    private static byte[] reply(int command, int... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x55;
        frame[1] = (byte) command;
        frame[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
        }
        frame[frame.length - 2] = checksum(frame, 1, data.length + 2);
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    private static byte checksum(byte[] frame, int from, int count) {
        int sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) ~sum;
    }
}
