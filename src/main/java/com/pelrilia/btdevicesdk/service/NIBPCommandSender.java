/*
 * Sends command frames to the device one at a time on a dedicated thread and resends each one
 * until a response is signalled. enqueue fills a frame queue that run drains. notifyResponse fills
 * a second queue, which a short-lived helper thread watches so it can set the volatile signal
 * flag. Each send cycle holds the BleManager monitor. If five writes go unanswered, the listener
 * is told the device is disconnected and the loop ends. stop sets the stopped flag and wakes a
 * take that is waiting.
 */
package com.pelrilia.btdevicesdk.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.util.Log;

import com.pelrilia.btdevicesdk.ble.BleManager;
import com.pelrilia.btdevicesdk.ble.conn.BleCharacterCallback;
import com.pelrilia.btdevicesdk.ble.exception.BleException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class NIBPCommandSender implements Runnable {
    private DisconnectListener listener = null;
    private LinkedBlockingQueue<Map<Integer, byte[]>> queue = null;
    private LinkedBlockingQueue<Integer> signalQueue = null;
    private BleManager bleManager;
    private volatile boolean stopped = false;
    private Thread signalThread = null;
    private int count = 0;
    private byte[] frame;
    /**
     * Set by the helper thread when a response arrives, and volatile so the sending loop sees it
     * between writes.
     */
    private volatile boolean signal = false;
    public NIBPCommandSender(BleManager bleManager, DisconnectListener listener) {
        this.bleManager = bleManager;
        this.listener = listener;
        this.queue = new LinkedBlockingQueue<Map<Integer, byte[]>>();
        this.signalQueue = new LinkedBlockingQueue<Integer>();
        this.stopped = false;
    }

    @Override
    public void run() {
        while (!this.stopped) {
            try {
                // The monitor is held across the whole cycle, including the blocking take, so
                // other code locking the same manager waits until this frame is answered or
                // dropped.
                synchronized (bleManager) {
                    frame = this.takeFrame();
                    if (this.stopped) {
                        // stop's empty entry makes takeFrame return null, so this check ends the
                        // thread before anything is written.
                        return;
                    }
                    // Cleared before each frame so that an earlier answer cannot count for this
                    // one.
                    signal = false;
                    signalThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (signalQueue == null) {
                                    return;
                                }
                                signalQueue.take();
                                signal = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    signalThread.start();

                    // resend up to 5 times until the device acknowledges
                    count = 0;
                    // With 200 ms between writes, a frame gets at most five writes, about one
                    // second in all, before it is treated as unanswered.
                    while (count < 5 && !signal && !this.stopped) {
                        if (bleManager!=null)
                            bleManager.writeDevice("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff11-0000-1000-8000-00805f9b34fb", frame, new BleCharacterCallback() {
                                @Override
                                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                                }

                                @Override
                                public void onFailure(BleException exception) {
                                    bleManager.handleException(exception);
                                }
                            });
                        SystemClock.sleep(200);
                        count++;
                    }
                    // the helper waits no longer once the frame is answered, given up or stopped
                    signalThread.interrupt();
                    if (!signal && !this.stopped) {
                        Log.e("NIBPCommandSender", "Request time out,the bluetooth may be disconnected,please re-connect");
                        // run returns after notifying, so this instance never sends any frame
                        // still left in the queue.
                        listener.onDeviceDisconnected();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        this.stopped = true;
        // an empty entry wakes a take that waits on the empty queue
        this.queue.offer(new HashMap<Integer, byte[]>());
    }

    public void notifyResponse(int data) {
        try {
            // Each call releases one waiting helper thread; the int argument is not read.
            this.signalQueue.put(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void enqueue(byte[] data) {
        Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        // The key is the frame length; takeFrame reads only the value.
        map.put(data.length, data);
        try {
            this.queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private byte[] takeFrame() {
        try {
            if (this.queue != null) {
                Map<Integer, byte[]> map = this.queue.take();
                for (Map.Entry<Integer, byte[]> curEntry : map.entrySet()) {
                    // Returns the first entry's value; an empty map, as queued by stop, falls
                    // through to null.
                    return curEntry.getValue();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public interface DisconnectListener {
        void onDeviceDisconnected();
    }
}
