/*
 * Tests the NIBP service end to end under Robolectric, against a StandInMonitor on the shadow
 * Bluetooth stack. A dynamic proxy serves as the app for all four response interfaces and records
 * every callback twice. Each callback goes into heard as a text line and into events as a name and
 * argument pair. Tests drive the service and then await takes events in order until the wanted one
 * arrives, dropping the rest. heard keeps the full history, for checks that something never
 * happened or happened once. A fresh service is made before each test and cleared after it.
 */
package com.pelrilia.btdevicesdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelrilia.btdevicesdk.bean.EdanTime;
import com.pelrilia.btdevicesdk.bean.NIBP;
import com.pelrilia.btdevicesdk.service.NIBPCommandSender;
import com.pelrilia.btdevicesdk.service.NIBPPacketParser;
import com.pelrilia.btdevicesdk.service.NIBPService;
import com.pelrilia.btdevicesdk.stubs.StandInMonitor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NIBPDeviceTest {

    /**
     * Joins the four listener interfaces so that one proxy can be passed wherever any listener is
     * wanted.
     */
    interface App extends NIBPDevice.FindResponse, NIBPDevice.ConnectResponse, NIBPDevice.SetResponse,
            NIBPDevice.ControlResponse {
    }

    private static final String MAC = "0C:61:CF:A0:12:34";
    private static final String TIME = "<YEAR>2024</YEAR><MONTH>5</MONTH><DAY>6</DAY><HOUR>7</HOUR>"
            + "<MINUTE>8</MINUTE><SECOND>9</SECOND>";
    /**
     * A thread whose stack has a run frame from one of these classes counts as a worker: the
     * packet parser, the command sender and NIBPDevice's inner class SendReadCurrentDataThread.
     */
    private static final List<String> WORKERS = List.of(NIBPPacketParser.class.getName(),
            NIBPCommandSender.class.getName(), NIBPDevice.class.getName() + "$SendReadCurrentDataThread");

    // each callback as its name and its argument
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write, so tests can stream over it while callback threads are still appending.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final App app = (App) Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[]{App.class},
            (proxy, method, args) -> {
                // Every callback has at most one argument, so args[0] is the whole payload. A
                // no-argument method such as onDeviceSuccessReceiveCMD gets null args, and is
                // recorded with null.
                Object value = args == null ? null : args[0];
                heard.add(method.getName() + " " + value);
                events.add(new Object[]{method.getName(), value});
                // All listener methods return void, so null is the only value the proxy needs to
                // return.
                return null;
            });
    private Context context;
    private StandInMonitor monitor;
    private NIBPService nibp;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        monitor = new StandInMonitor(MAC);
        // The factory is given null for the activity, and every test below works with the context
        // alone.
        nibp = DeviceFactory.createDevice(DeviceFactory.DEVICE_EDAN_NIBP, context, null);
    }

    @After
    public void tearDown() {
        // Stops the link and the threads after each test, so none of them leaks into the next
        // test's worker count.
        nibp.ClearData();
    }

    private Object await(String callback) throws InterruptedException {
        return await(callback, null);
    }

    /** The argument of the next such callback, and of one with that argument where one is given. */
    private Object await(String callback, Object argument) throws InterruptedException {
        // The 5 s covers the whole wait, and skipped events are lost to any later await. The
        // argument is compared with equals, so an int constant, boxed to Integer, matches the
        // Integer the proxy recorded.
        long deadline = System.currentTimeMillis() + 5000;
        Object[] event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event[0].equals(callback) && (argument == null || argument.equals(event[1]))) {
                return event[1];
            }
        }
        throw new AssertionError("no " + callback + " " + argument + " within 5 s");
    }

    private void connect() throws InterruptedException {
        // advertise must follow ConnectDevice so that the scan for the address sees it; exactly
        // CONNECTING and then CONNECTED must be the next two ConnectState events.
        nibp.ConnectDevice(MAC, app);
        monitor.advertise();
        assertEquals(NIBPDevice.CONNECTING, await("ConnectState"));
        assertEquals(NIBPDevice.CONNECTED, await("ConnectState"));
    }

    /** Waits up to 2 s for the running parsers, senders and pollers to number that many. */
    private void awaitWorkers(long expected) throws InterruptedException {
        long running = -1;
        // Counts every 50 ms for up to 2 s. The final assertEquals reports the last count seen, or
        // -1 if the loop never ran.
        for (long deadline = System.currentTimeMillis() + 2000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            running = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                    frame -> frame.getMethodName().equals("run") && WORKERS.contains(frame.getClassName()))).count();
            if (running == expected) {
                return;
            }
        }
        assertEquals(expected, running);
    }

    private boolean linkClosed() {
        // Robolectric records every link the device opened; the last one is the current link.
        List<BluetoothGatt> links = shadowOf(monitor.getDevice()).getBluetoothGatts();
        return shadowOf(links.get(links.size() - 1)).isClosed();
    }

    @Test
    public void createsTheDeviceWithBluetoothOnAndNothingForAnotherType() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched off first to show that createDevice switches it back on; an
        // unknown type string gives null, not an exception.
        adapter.disable();
        assertTrue(DeviceFactory.createDevice(DeviceFactory.DEVICE_EDAN_NIBP, context, null) instanceof NIBPDevice);
        assertTrue(adapter.isEnabled());
        assertNull(DeviceFactory.createDevice("device_other", context, null));
    }

    @Test
    public void findsTheMonitorDuringATenSecondScan() throws Exception {
        nibp.FindDevice(app);
        monitor.advertise();
        // The device must be heard before the 10 s scan ends; idling past that time then shows the
        // scan callback was unregistered.
        assertEquals(monitor.getDevice(), await("onFindDevice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void findsNothingOnAPhoneWithoutBle() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With the LE feature off, FindDevice neither scans nor calls back, not even to report a
        // failure.
        nibp.FindDevice(app);
        monitor.advertise();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void connectsAndPollsTheMonitorsState() throws Exception {
        // an app may send its first command as soon as it hears CONNECTED
        nibp.ConnectDevice(MAC, state -> {
            app.ConnectState(state);
            if (state == NIBPDevice.CONNECTED) {
                // A command sent from inside the CONNECTED callback must still be answered.
                nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
            }
        });
        monitor.advertise();
        // The monitor reports user 0 when no USER_SETTING has been sent.
        assertEquals(0, await("onDeviceCurrentUser"));
        // the state goes to the control listener, which the first control command sets
        assertEquals(NIBPDevice.WORK_MODE_STANDBY, await("onDeviceWorkMode"));
    }

    @Test
    public void reconnectsWithOneParserSenderAndPoller() throws Exception {
        connect();
        // After a disconnect and a second connect exactly three workers, one of each kind, may
        // run, so the first session's threads must have ended.
        nibp.ControlDeviceCMD(NIBPDevice.DEVICE_DISCONNECT, app);
        await("ConnectState", NIBPDevice.DISCONNECTED);
        connect();
        awaitWorkers(3);
    }

    @Test
    public void reportsAFailedLinkAsDisconnected() throws Exception {
        connect();
        // Status 133 with STATE_DISCONNECTED is a drop the service did not ask for; it must still
        // come out as DISCONNECTED.
        shadowOf(monitor.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(NIBPDevice.DISCONNECTED, await("ConnectState"));
    }

    @Test
    public void setsTheTimeAndReadsItBack() throws Exception {
        connect();
        nibp.SendSettingCMD(NIBPDevice.TIME_SETTING, TIME, app);
        assertEquals(NIBPDevice.SETTING_SUCCESSED, await("onSettingResult"));
        nibp.ControlDeviceCMD(NIBPDevice.READ_DEVICE_TIME, app);
        EdanTime time = (EdanTime) await("onDeviceCurrentTime");
        // Fields are compared without padding; the year read back is the full 2024 that was set.
        assertEquals("2024-5-6 7:8:9", time.getYear() + "-" + time.getMonth() + "-" + time.getDay() + " "
                + time.getHour() + ":" + time.getMinute() + ":" + time.getSecond());
    }

    @Test
    public void failsATimeThatIsEmptyOrNotANumberAtOnce() {
        // Neither call needs a link: an empty string and a non-numeric year each fail before the
        // call returns, so heard already holds both failures, in order.
        nibp.SendSettingCMD(NIBPDevice.TIME_SETTING, "", app);
        nibp.SendSettingCMD(NIBPDevice.TIME_SETTING, "<YEAR>20x4</YEAR>", app);
        assertEquals(List.of("onSettingResult " + NIBPDevice.SETTING_FAILED, "onSettingResult " + NIBPDevice.SETTING_FAILED), heard);
    }

    @Test
    public void setsTheUnit() throws Exception {
        connect();
        nibp.SendSettingCMD(NIBPDevice.UNIT_SETTING, "<UnitType>1</UnitType>", app);
        assertEquals(NIBPDevice.SETTING_SUCCESSED, await("onSettingResult"));
        // UnitType 1 selects kilopascal on the monitor.
        assertEquals(StandInMonitor.UNIT_KPA, monitor.getUnit());
    }

    @Test
    public void setsTheUserAndReadsItBack() throws Exception {
        connect();
        nibp.SendSettingCMD(NIBPDevice.USER_SETTING, "<USER>1</USER>", app);
        assertEquals(NIBPDevice.SETTING_SUCCESSED, await("onSettingResult"));
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
        assertEquals(1, await("onDeviceCurrentUser"));
    }

    @Test
    public void sendsNothingForAnUnknownUnitOrUser() throws Exception {
        connect();
        // 3 is not a unit value and 2 is not a user value, so neither command is sent.
        nibp.SendSettingCMD(NIBPDevice.UNIT_SETTING, "<UnitType>3</UnitType>", app);
        nibp.SendSettingCMD(NIBPDevice.USER_SETTING, "<USER>2</USER>", app);
        // commands go out in order, so an acknowledgement for either would come first
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
        await("onDeviceCurrentUser");
        assertTrue(heard.stream().noneMatch(callback -> callback.startsWith("onSettingResult")));
    }

    @Test
    public void measuresAndAsksForTheResult() throws Exception {
        // The reading is set before connecting; the result must carry it along with the time set
        // just before, down to the minute.
        monitor.setReading(121, 79, 66);
        connect();
        nibp.SendSettingCMD(NIBPDevice.TIME_SETTING, TIME, app);
        await("onSettingResult");
        nibp.ControlDeviceCMD(NIBPDevice.START_TEST, app);
        // The measure mode is reported before the result arrives; waiting for it first checks that
        // order.
        await("onDeviceWorkMode", NIBPDevice.WORK_MODE_MEASURE);
        NIBP result = (NIBP) await("onDeviceTestResultData");
        assertEquals("121/79 66 2024-5-6 7:8", result.getSYS() + "/" + result.getDIA() + " " + result.getPUL() + " "
                + result.getYear() + "-" + result.getMonth() + "-" + result.getDay() + " " + result.getHour() + ":"
                + result.getMinute());
    }

    @Test
    public void acknowledgesStopToTheControlListenerAfterASetting() throws Exception {
        connect();
        nibp.SendSettingCMD(NIBPDevice.UNIT_SETTING, "<UnitType>2</UnitType>", app);
        await("onSettingResult");
        // The same proxy serves as both listeners, so this checks that the stop acknowledgement
        // arrives at all after a setting was the last command.
        nibp.ControlDeviceCMD(NIBPDevice.STOP_TEST, app);
        await("onDeviceSuccessReceiveCMD");
    }

    @Test
    public void disconnectsOnce() throws Exception {
        connect();
        nibp.ControlDeviceCMD(NIBPDevice.DEVICE_DISCONNECT, app);
        // There is no await: the link is already closed when ControlDeviceCMD returns, and the
        // deliberate close adds no second DISCONNECTED report.
        assertTrue(linkClosed());
        assertEquals(1, heard.stream().filter(("ConnectState " + NIBPDevice.DISCONNECTED)::equals).count());
    }

    @Test
    public void clearDataLeavesNothingRunning() throws Exception {
        connect();
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
        await("onDeviceCurrentTestValue");  // the last callback of a polled state
        // After ClearData the link is closed and all three workers end within 2 s. Once the queue
        // is emptied, nothing at all is called back for 2 s more.
        nibp.ClearData();
        assertTrue(linkClosed());
        awaitWorkers(0);
        events.clear();
        assertNull(events.poll(2000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void givesUpOnASilentMonitorButNotOnOneThatAnswersTheFifthTry() throws Exception {
        connect();
        // the first poll may go out before notifications are on, so misses start once a reply is heard
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
        await("onDeviceCurrentUser");
        // The next four writes get no reply; the service's retries must still get an answer on the
        // fifth try.
        monitor.missWrites(4);
        nibp.ControlDeviceCMD(NIBPDevice.READ_CURRENT_USER, app);
        await("onDeviceCurrentUser");
        await("onDeviceWorkMode");  // polling goes on
        // Once the monitor is off no poll is answered, and the service must give up and report
        // DISCONNECTED.
        monitor.switchOff();
        assertEquals(NIBPDevice.DISCONNECTED, await("ConnectState"));
    }
}
