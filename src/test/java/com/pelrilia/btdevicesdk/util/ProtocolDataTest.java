/*
 * Checks every frame ProtocolData builds against one layout: 0x55, a command code, a length byte
 * equal to the payload size, the payload, a checksum and 0xAA. The checksum is the low byte of the
 * complement of the sum of code, length and payload, no two frames share a code, and the five
 * queries carry the codes shown.
 */
package com.pelrilia.btdevicesdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// under Robolectric, as the SDK loads libProtocol there: a JNI library loads in one class loader only
@RunWith(RobolectricTestRunner.class)
public class ProtocolDataTest {

    @Test
    public void framesHaveTheirLayoutChecksumAndOwnCode() {
        byte[][] frames = {ProtocolData.getCurrentUserCMD(), ProtocolData.getDeviceTimeCMD(),
                ProtocolData.getTestResultCMD(), ProtocolData.getCurrentUserDataCountCMD(),
                ProtocolData.getCurrentDeviceDataCMD(), ProtocolData.getStartTestCMD(), ProtocolData.getStopTestCMD(),
                ProtocolData.getUnitToMmHgCMD(), ProtocolData.getUnitToKpaCMD(), ProtocolData.getUserToNO0CMD(),
                ProtocolData.getUserToNO1CMD(), ProtocolData.getSetTimeCMD(24, 5, 6, 7, 8, 9)};
        Set<Byte> codes = new HashSet<>();
        for (byte[] frame : frames) {
            int sum = 0;
            // Index 1 up to, but not including, the checksum covers code, length and payload.
            for (int i = 1; i < frame.length - 2; i++) {
                sum += frame[i] & 0xff;
            }
            assertEquals(0x55, frame[0]);
            assertEquals(frame.length - 5, frame[2]);
            assertEquals((byte) ~sum, frame[frame.length - 2]);
            assertEquals((byte) 0xAA, frame[frame.length - 1]);
            codes.add(frame[1]);
        }
        // Duplicate codes would collapse in the set, so equal sizes prove that all twelve codes
        // differ.
        assertEquals(frames.length, codes.size());
        // queries use their reply's code
        assertArrayEquals(new byte[]{0x5C, 0x6A, 0x7F, (byte) 0x8A, (byte) 0x92},
                new byte[]{frames[0][1], frames[1][1], frames[2][1], frames[3][1], frames[4][1]});
    }

    @Test
    public void setTimeCarriesItsDate() {
        byte[] frame = ProtocolData.getSetTimeCMD(24, 12, 31, 23, 59, 58);
        // The payload starts at index 3, and the six arguments appear there unchanged and in call
        // order.
        assertArrayEquals(new byte[]{24, 12, 31, 23, 59, 58}, Arrays.copyOfRange(frame, 3, 9));
    }
}
