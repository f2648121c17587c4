/*
 * Rebuilds and decodes response frames from raw bytes received from the device. enqueue splits
 * incoming data into chunks on a queue. On a background-priority thread, run takes each chunk and
 * passes it byte by byte through a two-state machine that collects a frame from a 0x55 header to a
 * 0xAA trailer. A complete frame is either a bare acknowledgement, or it is checksum-checked and
 * dispatched by its second byte to a ResponseListener callback. buffer, indx and fsm carry a
 * partial frame across chunks, so only the run thread may touch them.
 */
package com.pelrilia.btdevicesdk.service;

import android.os.Process;

import com.pelrilia.btdevicesdk.bean.DeviceStateData;
import com.pelrilia.btdevicesdk.bean.EdanTime;
import com.pelrilia.btdevicesdk.bean.NIBP;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class NIBPPacketParser implements Runnable {
    /**
     * The chunk size is shared by enqueue and readFrame, so a queued chunk always fits in inBuf
     * whole.
     */
    private static final int READ_CHUNK_SIZE = 20;
    private ResponseListener listener = null;
    private LinkedBlockingQueue<Map<Integer, byte[]>> queue = null;
    private volatile boolean stopped = false;
    private byte currentByte = 0;
    /**
     * Holds the frame being assembled from its 0x55 header onward; indx is the next free slot and,
     * once a frame ends, its length.
     */
    private byte[] buffer = new byte[256];
    private int indx = 0;
    /**
     * State of the frame machine: 0 while hunting for a header, 1 while collecting bytes up to a
     * trailer.
     */
    private int[] fsm = new int[1];

    public NIBPPacketParser(ResponseListener listener) {
        this.listener = listener;
        this.queue = new LinkedBlockingQueue<Map<Integer, byte[]>>();
    }

    public void enqueue(byte[] data) {
        // A 45-byte array becomes chunks of 20, 20 and 5 bytes, queued in order.
        for (int offset = 0; offset < data.length; offset += READ_CHUNK_SIZE) {
            byte[] chunk = Arrays.copyOfRange(data, offset,
                    Math.min(data.length, offset + READ_CHUNK_SIZE));
            Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
            map.put(chunk.length, chunk);
            try {
                this.queue.put(map);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // If interrupted, the remaining chunks of this array are never queued.
                return;
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!this.stopped) {
            int rec;
            byte[] inBuf = new byte[READ_CHUNK_SIZE];
            // readFrame returns 0 for stop's empty entry, so the loop goes straight back to the
            // stopped check.
            if ((rec = this.readFrame(inBuf)) > 0) {
                for (int i = 0; i < rec; i++) {
                    this.currentByte = inBuf[i];
                    // Every byte is stored before the state is examined, so in state 0 a byte that
                    // is not a header is dropped by resetting indx.
                    buffer[indx++] = this.currentByte;
                    // a frame starts with 0x55 and ends with 0xAA
                    switch (this.fsm[0]) {
                        case 0: {
                            if (this.currentByte == (byte) 0x55 && this.fsm[0] == 0) {
                                this.fsm[0] = 1;
                            } else {
                                this.fsm[0] = 0;
                            }
                            if (this.fsm[0] == 0) {
                                indx = 0;
                            }
                            break;
                        }
                        case 1: {
                            // The first 0xAA after the header ends the frame wherever it falls,
                            // and indx then equals the frame length.
                            if (indx >= 2 && buffer[indx - 1] == (byte) 0xAA) {
                                int iCount = indx;
                                indx = 0;
                                this.fsm[0] = 0;
                                // a bare header and trailer acknowledges the last command
                                if (iCount == 2) {
                                    listener.onDeviceSuccessReceiveCMD();
                                } else {
                                    boolean checksumMatches = false;
                                    int sum = 0;
                                    byte checksum = 0x00;
                                    // checksum is the inverted low byte of the sum between header and checksum
                                    for (int i2 = 1; i2 < (iCount - 2); i2++) {
                                        // For 55 01 02 FC AA, iCount is 5 and the loop sums bytes
                                        // 1 and 2 to 3; ~0x03 is 0xFC, which matches byte 3.
                                        sum += (buffer[i2] & 0xff);
                                    }
                                    checksum = (byte) (sum & 0xff);
                                    checksum = (byte) ~checksum;
                                    if (checksum == buffer[iCount - 2]) {
                                        checksumMatches = true;
                                    } else {
                                        checksumMatches = false;
                                    }

                                    if (checksumMatches) {
                                        // The second byte selects the payload layout; any other
                                        // value passes the checksum but produces no callback.
                                        switch (buffer[1]) {
                                            case (byte) 0x5C:
                                                // A zero in byte 3 reports user 0, and any other
                                                // value reports user 1.
                                                if (buffer[3]==0)
                                                    listener.onDeviceCurrentUser(0);
                                                else
                                                    listener.onDeviceCurrentUser(1);
                                                break;
                                            case (byte) 0x6A:
                                                EdanTime time = new EdanTime();
                                                // The year byte is an offset added to 2000; the
                                                // other fields are passed as signed bytes.
                                                time.setYear(2000 + buffer[3]);
                                                time.setMonth(buffer[4]);
                                                time.setDay(buffer[5]);
                                                time.setHour(buffer[6]);
                                                time.setMinute(buffer[7]);
                                                time.setSecond(buffer[8]);
                                                listener.onDeviceCurrentTime(time);
                                                break;
                                            case (byte) 0x7F:
                                                NIBP nibp = new NIBP();
                                                // Bytes 3 to 5 are masked to 0..255, byte 6 is
                                                // skipped, and bytes 7 to 11 hold the time with the
                                                // same year offset.
                                                nibp.setSYS(buffer[3] & 0xff);
                                                nibp.setDIA(buffer[4] & 0xff);
                                                nibp.setPUL(buffer[5] & 0xff);
                                                nibp.setYear(2000 + buffer[7]);
                                                nibp.setMonth(buffer[8]);
                                                nibp.setDay(buffer[9]);
                                                nibp.setHour(buffer[10]);
                                                nibp.setMinute(buffer[11]);
                                                listener.onDeviceTestResultData(nibp);
                                                break;
                                            case (byte) 0x8A:
                                                listener.onDeviceHistoryDataCount(buffer[3] & 0xff);
                                                break;
                                            case (byte) 0x92:
                                                DeviceStateData stateData = new DeviceStateData();
                                                stateData.setWorkStep(buffer[3]);
                                                stateData.setWorkMode(buffer[4]);
                                                stateData.setErrorCode(buffer[6]);
                                                // The high byte stays signed and the low byte is
                                                // masked, so 0x01 0x2C gives 300 and 0xFF 0xFF gives
                                                // -1.
                                                stateData.setCurrentTestValue((buffer[7] << 8)
                                                        + (buffer[8] & 0xff));
                                                listener.onDeviceCurrentStateData(stateData);
                                                break;
                                        }
                                    } else {
                                        // A frame whose checksum fails is dropped, and hunting for
                                        // a header starts again.
                                        indx = 0;
                                        this.fsm[0] = 0;
                                        buffer = new byte[20];
                                    }
                                }
                            }

                            // If 15 bytes arrive with no trailer, the partial frame is discarded
                            // and hunting restarts, so a frame longer than 15 bytes never
                            // completes.
                            if (indx > 14) {
                                indx = 0;
                                this.fsm[0] = 0;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void stop() {
        this.stopped = true;
        // an empty entry wakes a read that waits on the empty queue
        this.queue.offer(new HashMap<Integer, byte[]>());
    }

    private int readFrame(byte[] b) {
        int iCount = 0;
        try {
            if (this.queue != null) {
                Map<Integer, byte[]> map = this.queue.take();
                for (Map.Entry<Integer, byte[]> curEntry : map.entrySet()) {
                    // The key gives the valid length, capped at the destination size; an empty map
                    // leaves iCount at 0.
                    iCount = Math.min(curEntry.getKey(), b.length);
                    if (iCount > 0) {
                        System.arraycopy(curEntry.getValue(), 0, b, 0, iCount);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt while waiting ends the run loop.
            this.stopped = true;
        }

        return iCount;
    }

    public interface ResponseListener {
        /**
         * Called for a bare 55 AA frame, which carries no checksum.
         */
        void onDeviceSuccessReceiveCMD();

        void onDeviceCurrentUser(int currentUser);
        void onDeviceCurrentTime(EdanTime time);
        void onDeviceHistoryDataCount(int count);
        void onDeviceTestResultData(NIBP nibpTest);
        void onDeviceCurrentStateData(DeviceStateData stateData);
    }
}
