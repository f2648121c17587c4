/*
 * Runs one whole session against a StandInMonitor under Robolectric: find, connect, three
 * settings, four control commands and a disconnect. Each step waits for its callback before the
 * next command goes out. The class is its own listener for all four response interfaces, and every
 * callback turns its arguments into one text line through print. print both prints the line and
 * queues it, and await drains that queue until a line starts with the expected prefix. The events
 * queue is the only state shared between the test thread and the threads the SDK calls back on.
 */
package com.pelrilia.btdevicesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelrilia.btdevicesdk.bean.EdanTime;
import com.pelrilia.btdevicesdk.bean.NIBP;
import com.pelrilia.btdevicesdk.device.DeviceFactory;
import com.pelrilia.btdevicesdk.device.NIBPDevice;
import com.pelrilia.btdevicesdk.service.NIBPService;
import com.pelrilia.btdevicesdk.stubs.StandInMonitor;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app using the SDK on a phone played by Robolectric, against the stand-in monitor of stubs/:
 * mvn -B test -Dtest=NibpExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NibpExample implements NIBPDevice.FindResponse, NIBPDevice.ConnectResponse,
        NIBPDevice.SetResponse, NIBPDevice.ControlResponse {

    /**
     * Callback threads fill it and the test thread drains it; a blocking queue is what lets await
     * wait with a timeout across those threads.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // The factory takes an activity as well as a context, so a fully set-up one is built here
        // as an app would have.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        // Without this flag isSupportBle is false, and FindDevice then starts no scan and calls
        // nothing back (see findsNothingOnAPhoneWithoutBle).
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandInMonitor monitor = new StandInMonitor("0C:61:CF:A0:12:34");
        // Fixes what START_TEST reports: SYS 118, DIA 76 and pulse 64, printed later by
        // onDeviceTestResultData.
        monitor.setReading(118, 76, 64);

        NIBPService nibp = DeviceFactory.createDevice(DeviceFactory.DEVICE_EDAN_NIBP, context, activity);
        // The scan must be running before advertise, or the advertisement reaches no scan
        // callback.
        nibp.FindDevice(this);
        monitor.advertise();
        // The paused main looper only runs delayed work when idled, so this runs what the scan
        // posted there, such as its stop at the timeout; await finds the onFindDevice line whether
        // it came during the scan or at its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("onFindDevice");

        // ConnectDevice scans for that one address and connects on sight, which is why the monitor
        // advertises again after the call; await passes over the CONNECTING line.
        nibp.ConnectDevice(monitor.getDevice().getAddress(), this);
        monitor.advertise();
        await("ConnectState " + NIBPDevice.CONNECTED);

        // Settings go out as tag-wrapped text, here six tagged fields from year to second; each
        // waits for its onSettingResult so no command is sent before the last was answered.
        nibp.SendSettingCMD(NIBPDevice.TIME_SETTING, "<YEAR>2025</YEAR><MONTH>3</MONTH><DAY>14</DAY>"
                + "<HOUR>9</HOUR><MINUTE>26</MINUTE><SECOND>53</SECOND>", this);
        await("onSettingResult");
        nibp.SendSettingCMD(NIBPDevice.USER_SETTING, "<USER>1</USER>", this);
        await("onSettingResult");
        // UnitType 2 is an accepted value; the tests show that 1 sets kPa and 3 sends nothing at
        // all.
        nibp.SendSettingCMD(NIBPDevice.UNIT_SETTING, "<UnitType>2</UnitType>", this);
        await("onSettingResult");

        // Each control command answers through its own callback: the user number, the device
        // clock, a full result for START_TEST and a bare acknowledgement for STOP_TEST.
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, this);
        await("onDeviceCurrentUser");
        nibp.ControlDeviceCMD(NIBPDevice.READ_DEVICE_TIME, this);
        await("onDeviceCurrentTime");
        nibp.ControlDeviceCMD(NIBPDevice.START_TEST, this);
        await("onDeviceTestResultData");
        nibp.ControlDeviceCMD(NIBPDevice.STOP_TEST, this);
        await("onDeviceSuccessReceiveCMD");
        // DEVICE_DISCONNECT closes the link and reports DISCONNECTED once; ClearData then stops
        // the worker threads, after which nothing more is called back.
        nibp.ControlDeviceCMD(NIBPDevice.DEVICE_DISCONNECT, this);
        await("ConnectState " + NIBPDevice.DISCONNECTED);
        nibp.ClearData();
    }

    private void print(String event) {
        System.out.println(event);
        events.add(event);
    }

    /**
     * The 10 s limit covers the whole wait, not each event: every poll gets only the time left,
     * and lines that do not match are taken off the queue and dropped. A null from poll means the
     * time ran out.
     */
    private void await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        String event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.startsWith(prefix)) {
                return;
            }
        }
        throw new AssertionError("no " + prefix + " within 10 s");
    }

    @Override
    public void onFindDevice(BluetoothDevice device) {
        print("onFindDevice " + device.getAddress());
    }

    @Override
    public void ConnectState(int connectState) {
        print("ConnectState " + connectState);
    }

    @Override
    public void onSettingResult(int result) {
        print("onSettingResult " + result);
    }

    @Override
    public void onDeviceTestResultData(NIBP nibp) {
        // The result has no seconds; month, day, hour and minute are zero-padded, so a result
        // taken at 9:05 prints as 09:05.
        print(String.format("onDeviceTestResultData SYS %d DIA %d PUL %d at %d-%02d-%02d %02d:%02d", nibp.getSYS(),
                nibp.getDIA(), nibp.getPUL(), nibp.getYear(), nibp.getMonth(), nibp.getDay(), nibp.getHour(), nibp.getMinute()));
    }

    @Override
    public void onDeviceSuccessReceiveCMD() {
        print("onDeviceSuccessReceiveCMD");
    }

    @Override
    public void onDeviceCurrentUser(int currentUser) {
        print("onDeviceCurrentUser " + currentUser);
    }

    @Override
    public void onDeviceCurrentTime(EdanTime time) {
        print(String.format("onDeviceCurrentTime %d-%02d-%02d %02d:%02d:%02d", time.getYear(), time.getMonth(),
                time.getDay(), time.getHour(), time.getMinute(), time.getSecond()));
    }

    /**
     * These four carry the polled device state, which reaches the control listener; they are only
     * printed, and await passes over them.
     */
    @Override
    public void onDeviceWorkMode(int workMode) {
        print("onDeviceWorkMode " + workMode);
    }

    @Override
    public void onDeviceTestErrorCode(int errorCode) {
        print("onDeviceTestErrorCode " + errorCode);
    }

    @Override
    public void onDeviceWorkStep(int workStep) {
        print("onDeviceWorkStep " + workStep);
    }

    @Override
    public void onDeviceCurrentTestValue(int currentTestValue) {
        print("onDeviceCurrentTestValue " + currentTestValue);
    }
}
