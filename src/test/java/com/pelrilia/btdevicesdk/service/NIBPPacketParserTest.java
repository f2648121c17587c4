/*
 * Feeds a NIBPPacketParser, running on its own thread, raw notification chunks and checks what its
 * listener hears. The frame with a wrong checksum gives nothing, the bare 0x55 0xAA gives the
 * success callback that takes no argument, and the time frame split over two chunks comes back
 * joined as one EdanTime.
 */
package com.pelrilia.btdevicesdk.service;

import static org.junit.Assert.assertEquals;

import com.pelrilia.btdevicesdk.bean.EdanTime;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NIBPPacketParserTest {

    @Test
    public void joinsSplitFramesAndDropsBadChecksums() throws Exception {
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        // The proxy records each callback's first argument, or its method name when it has no
        // arguments, so one queue keeps every callback in the order it came.
        NIBPPacketParser parser = new NIBPPacketParser((NIBPPacketParser.ResponseListener) Proxy.newProxyInstance(
                NIBPPacketParser.ResponseListener.class.getClassLoader(),
                new Class<?>[]{NIBPPacketParser.ResponseListener.class},
                (proxy, method, args) -> heard.add(args == null ? method.getName() : args[0])));
        new Thread(parser).start();
        // current user 1 with a wrong checksum, a bare acknowledgement, then a time frame in two notifications
        parser.enqueue(new byte[]{0x55, 0x5C, 1, 1, 0x00, (byte) 0xAA});
        parser.enqueue(new byte[]{0x55, (byte) 0xAA});
        // Code, length and payload 0x6A, 6, 24, 5, 6, 7, 8, 9 sum to 171 (0xAB), whose complement
        // ends in 0x54, the checksum byte that arrives in the next chunk.
        parser.enqueue(new byte[]{0x55, 0x6A, 6, 24, 5});
        parser.enqueue(new byte[]{6, 7, 8, 9, 0x54, (byte) 0xAA});

        assertEquals("onDeviceSuccessReceiveCMD", heard.poll(5, TimeUnit.SECONDS));
        EdanTime time = (EdanTime) heard.poll(5, TimeUnit.SECONDS);
        parser.stop();
        assertEquals("2024-5-6 7:8:9", time.getYear() + "-" + time.getMonth() + "-" + time.getDay() + " "
                + time.getHour() + ":" + time.getMinute() + ":" + time.getSecond());
    }
}
