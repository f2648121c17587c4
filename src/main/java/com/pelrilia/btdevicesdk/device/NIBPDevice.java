/*
 * Drives a single Bluetooth LE blood-pressure device through the NIBPService calls: scanning,
 * connecting, settings sent as small XML strings, and control commands. Once services are
 * discovered, a packet parser, a command sender and a state poller each run on their own thread,
 * while BLE notifications feed raw bytes to the parser and the poller queues a state query every
 * 500 ms. Parsed replies come back through parser callbacks and are forwarded to the SetResponse
 * or ControlResponse stored in fields, so caller threads, BLE callbacks and the poller all share
 * those fields. Acknowledgements go to the SetResponse when one is set and otherwise to the
 * ControlResponse, and every other reply goes to the ControlResponse. ConnectDevice must reach
 * service discovery before any command can be queued, because until then the sender is null and
 * each queuing path skips its command.
 */
package com.pelrilia.btdevicesdk.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.pelrilia.btdevicesdk.bean.DeviceStateData;
import com.pelrilia.btdevicesdk.bean.EdanTime;
import com.pelrilia.btdevicesdk.bean.NIBP;
import com.pelrilia.btdevicesdk.ble.BleManager;
import com.pelrilia.btdevicesdk.ble.conn.BleCharacterCallback;
import com.pelrilia.btdevicesdk.ble.conn.BleGattCallback;
import com.pelrilia.btdevicesdk.ble.exception.BleException;
import com.pelrilia.btdevicesdk.ble.scan.ListScanCallback;
import com.pelrilia.btdevicesdk.service.NIBPCommandSender;
import com.pelrilia.btdevicesdk.service.NIBPPacketParser;
import com.pelrilia.btdevicesdk.service.NIBPService;
import com.pelrilia.btdevicesdk.util.ProtocolData;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

@TargetApi(18)
public class NIBPDevice implements NIBPService {

    /**
     * Created in the constructor and used for every scan, GATT, notification and
     * exception-handling call below.
     */
    BleManager bleManager;
    /**
     * Kept so that disconnect, which the command sender can also trigger, can report DISCONNECTED
     * to the caller of the latest ConnectDevice.
     */
    private ConnectResponse connectListener;
    /**
     * Replaced on every SendSettingCMD and cleared by ControlDeviceCMD; while it is set, device
     * acknowledgements go here and not to controlListener.
     */
    SetResponse setListener;
    /**
     * Receives the state, user, time and result callbacks, plus acknowledgements when no
     * setListener is set; replaced on each ControlDeviceCMD with a non-null command.
     */
    ControlResponse controlListener;
    /**
     * Parser and sender stay null until the first service discovery, so commands queued before
     * then are dropped by the null checks.
     */
    NIBPPacketParser dataReceiver;
    NIBPCommandSender commandSender;
    /**
     * The state poller for the current connection; replaced on each discovery after the previous
     * one is told to stop.
     */
    private SendReadCurrentDataThread readThread;

    public NIBPDevice(Context context, Activity mainActivity) {
        //初始化bleManager
        bleManager = new BleManager(context);
        // Called at construction, so it runs before any scan or connect is attempted.
        bleManager.enableBluetooth();
    }

    /**
     * Codes passed to ConnectResponse.ConnectState; this class only ever reports CONNECTING,
     * CONNECTED and DISCONNECTED.
     */
    public final static int CONNECTED = 20000;//蓝牙连接成功
    public final static int CONNECTING = 20001;//蓝牙连接中
    public final static int DISCONNECTED = 20002;//蓝牙连接失败
    public final static int AUTHORERR = 20003;//授权错误
    public final static int AUTHORRIGHT = 20004;//授权正常
    public final static int AUTHOREXPIRED = 20005;  //无授权或已过期
    public final static int END_FIND = 20006;   //结束搜索
    public final static int CMD_RECEIVE_SUCCESS = 20007;   // 指令接收成功

    public final static int SETTING_SUCCESS = 20008;    //设置成功
    /**
     * Command names accepted by ControlDeviceCMD; any other string matches no case and is ignored.
     */
    public final static String START_TEST = "EDAN_NIBP_START_TEST";   // 开始测量
    public final static String STOP_TEST = "EDAN_NIBP_STOP_TEST";   // 停止测量
    public final static String READ_CURRENT_USER = "EDAN_READ_CURRENT_USER";   // 获取当前用户
    public final static String READ_DEVICE_TIME = "EDAN_READ_DEVICE_TIME";   // 获取设备时间
    public final static String DEVICE_DISCONNECT = "EDAN_DEVICE_DISCONNECT";   // 断开蓝牙连接

    /**
     * User numbers parsed from the USER element; parseUserNo answers 2 for anything else, and
     * SendSettingCMD ignores 2.
     */
    public final static int USER_NO_0 = 0;
    public final static int USER_NO_1 = 1;

    /**
     * Values passed to SetResponse.onSettingResult.
     */
    public final static int SETTING_SUCCESSED = 0;   //  设置成功
    public final static int SETTING_FAILED = 1;   //  设置失败
    /**
     * Setting names accepted by SendSettingCMD, each paired with an XML payload read by one of the
     * parse methods at the end of the class.
     */
    public final static String TIME_SETTING = "EDAN_TIME_SETTING";       // 时间设置
    public final static String USER_SETTING = "EDAN_USER_SETTING";       // 用户设置
    public final static String UNIT_SETTING = "EDAN_UNIT_SETTING";   // 单位设置


    /**
     * Work mode, step and error codes as read from DeviceStateData; only STANDBY, TO_ZERO and
     * CORRECT_RESULT are checked in this class, and the raw values are forwarded unchanged.
     */
    public final static int WORK_MODE_SLEEP = 0;   //  休眠模式
    public final static int WORK_MODE_STANDBY = 1;   // 待机模式
    public final static int WORK_MODE_MEASURE = 2;   // 测量模式
    public final static int WORK_MODE_QUERY = 3;   // 查询模式
    public final static int WORK_MODE_SETUP = 4;   // 设置模式

    public final static int WORK_STEP_INIT = 0;   // 初始化阶段
    public final static int WORK_STEP_TO_ZERO = 1;   // 归零阶段
    public final static int WORK_STEP_LISTEN = 2;   // 侦听阶段
    public final static int WORK_STEP_RAPID_INFLATION = 3;   // 快加阶段
    public final static int WORK_STEP_UNIFORM_INFLATION = 4;   // 慢加阶段
    public final static int WORK_STEP_STATIC_PRESSURE = 5;   // 泄气保压阶段
    public final static int WORK_STEP_TEST_END = 6;   // 测试结束阶段

    public final static int ERROR_CODE_NORMAL = 0;   // 正常
    public final static int ERROR_CODE_CORRECT_RESULT = 1;   //  测量完成
    public final static int ERROR_CODE_TEST_ERROR_2 = 2;   //  测量异常
    public final static int ERROR_CODE_TEST_ERROR_3 = 3;   //  测量异常
    public final static int ERROR_CODE_TEST_ERROR_5 = 5;   // 测量异常
    public final static int ERROR_CODE_PRESSURE_OVER_PROTECTION = 10;   // 超压保护
    public final static int ERROR_CODE_RETURN_TO_ZERO_TIMEOUT = 11;   // 归零超时
    public final static int ERROR_CODE_RETURN_TO_ZERO_OUT_OF_RANGE = 12;   //  归零超压
    public final static int ERROR_CODE_LOW_BATTERY = 20;   //  低电关机
    public final static int ERROR_CODE_LOOSE_CUFF = 30;   // 漏气


    /**
     * 搜索设备
     */
    @Override
    public void FindDevice(final FindResponse listener) {
        // Without a BleManager or BLE support the scan is skipped and only logged, so the listener
        // is never called.
        if (bleManager != null && bleManager.isSupportBle()) {
            // The callback is given 10 * 1000, the same value ConnectDevice uses; results are
            // forwarded one by one from onLeScan, and the batch callback onDeviceFound does
            // nothing.
            bleManager.scanDevice(new ListScanCallback(10 * 1000) {
                @Override
                public void onDeviceFound(BluetoothDevice[] devices) {
                }

                /**
                 * 扫描到设备回调
                 */
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Runs the superclass handling first, then hands each scan result to the
                    // caller's listener.
                    super.onLeScan(device, rssi, scanRecord);
                    //交给外面处理
                    listener.onFindDevice(device);
                }
            });

        } else {
            Log.e("NIBPDevice", "设备不支持ble");
        }
    }

    @Override
    public void ConnectDevice(String deviceMacAddress, final ConnectResponse listener) {
        // Stored before connecting so that a later disconnect reaches this listener; CONNECTING is
        // reported at once, before the scan begins.
        connectListener = listener;
        listener.ConnectState(CONNECTING);
        // Scans for the given MAC and connects with 10 * 1000 as its time value; a successful
        // connect only starts discovery, and the real setup happens in onServicesDiscovered.
        bleManager.scanMacAndConnect(deviceMacAddress, 10 * 1000, false, new BleGattCallback() {
            @Override
            public void onNotFoundDevice() {
            }

            // Nothing is usable yet at this point; parser, sender, poller and notifications are
            // only set up once discovery completes.
            @Override
            public void onConnectSuccess(final BluetoothGatt gatt, int status) {
                //连接成功
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A new parser, sender and poller are built on every discovery, replacing the
                // fields from any earlier one once it is stopped.
                //停止之前的解析和发送线程
                if (dataReceiver != null) {
                    dataReceiver.stop();
                }
                if (commandSender != null) {
                    commandSender.stop();
                }

                // Each parser callback checks its listener for null, so replies that arrive while
                // no listener is registered are dropped.
                dataReceiver = new NIBPPacketParser(new NIBPPacketParser.ResponseListener() {
                    // 设置指令响应
                    @Override
                    public void onDeviceSuccessReceiveCMD() {
                        // 设置指令成功回调
                        if (setListener != null) {
                            // SETTING_SUCCESSED is 0; while a SetResponse is stored it takes every
                            // acknowledgement ahead of the control listener.
                            setListener.onSettingResult(SETTING_SUCCESSED);

                        } else {
                            if (controlListener != null) {
                                controlListener.onDeviceSuccessReceiveCMD();
                            }
                        }
                    }

                    //历史记录个数返回
                    @Override
                    public void onDeviceHistoryDataCount(int count) {

                    }

                    // 查询当前用户响应
                    @Override
                    public void onDeviceCurrentUser(int currentUser) {
                        if (controlListener != null) {
                            controlListener.onDeviceCurrentUser(currentUser);
                        }
                    }

                    // 查询时间响应
                    @Override
                    public void onDeviceCurrentTime(EdanTime time) {
                        if (controlListener != null) {
                            controlListener.onDeviceCurrentTime(time);
                        }
                    }

                    // 查询状态响应
                    @Override
                    public void onDeviceCurrentStateData(DeviceStateData stateData) {

                        // Standby, zeroing and measurement complete together queue one result
                        // query. Because state is polled every 500 ms, the query repeats while the
                        // device stays in that state.
                        if (stateData != null) {
                            if (stateData.getWorkMode() == WORK_MODE_STANDBY
                                    && stateData.getWorkStep() == WORK_STEP_TO_ZERO
                                    && stateData.getErrorCode() == ERROR_CODE_CORRECT_RESULT) {
                                // For example, three polls that land in this state queue three
                                // result queries.
                                if (commandSender != null) {
                                    // 发送查询测量数据
                                    commandSender.enqueue(ProtocolData.getTestResultCMD());
                                }
                            }
                        }

                        // Sends four callbacks for each parsed state reply, in the order work
                        // mode, error code, work step and current value.
                        if (controlListener != null) {
                            controlListener.onDeviceWorkMode(stateData.getWorkMode());
                            controlListener.onDeviceTestErrorCode(stateData.getErrorCode());
                            controlListener.onDeviceWorkStep(stateData.getWorkStep());
                            controlListener.onDeviceCurrentTestValue(stateData.getCurrentTestValue());
                        }
                    }

                    @Override
                    public void onDeviceTestResultData(NIBP nibp) {
                        // Test results go only to the ControlResponse, never to setListener.
                        if (controlListener != null) {
                            controlListener.onDeviceTestResultData(nibp);
                        }
                    }
                });

                // When the sender reports a lost device, the full disconnect runs, which stops
                // this sender too and reports DISCONNECTED.
                commandSender = new NIBPCommandSender(bleManager, new NIBPCommandSender.DisconnectListener() {
                    @Override
                    public void onDeviceDisconnected() {
                        disconnect();
                    }
                });

                // Parser and sender start before the poller and notifications, so the first
                // queries and bytes already have a running sender and parser.
                new Thread(dataReceiver).start();// 开启获取数据线程

                new Thread(commandSender).start();// 开启发送指令线程

                //停止之前的读取线程
                if (readThread != null) {
                    readThread.stopThread();
                }
                // The poller is a Thread subclass but runs wrapped in a new Thread as a Runnable;
                // its stop flag belongs to this instance only.
                readThread = new SendReadCurrentDataThread();
                new Thread(readThread).start();

                // 开启通知
                bleManager.notify("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb", new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        // Each notification first calls notifyResponse(1) on the sender and then
                        // queues the raw bytes for the parser; one null check covers both because
                        // they are only ever assigned together in this method.
                        if (commandSender != null) {
                            commandSender.notifyResponse(1);
                            dataReceiver.enqueue(characteristic.getValue());
                        }
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // Notify failures go to the manager only; the connect listener is not
                        // told.
                        bleManager.handleException(exception);
                    }
                });

                bleManager.getBluetoothState();
                // Reported once commands are taken and their replies heard.
                listener.ConnectState(CONNECTED);
            }

            @Override
            public void onConnectFailure(BleException exception) {
                // The manager handles the exception first, then the caller is told DISCONNECTED.
                bleManager.handleException(exception);
                listener.ConnectState(DISCONNECTED);
            }

        });
    }

    /**
     * 设置
     */
    @Override
    public void SendSettingCMD(String SettingCMD, String xmlcmd, SetResponse listener) {

        // The listener is stored before the null check, so even a null SettingCMD replaces the
        // previous SetResponse.
        setListener = listener;
        if (SettingCMD == null) {
            return;
        }

        try {
            switch (SettingCMD) {

                case TIME_SETTING:
                    // TIME_SETTING is the only setting that reports failure directly: an
                    // unparseable payload gives SETTING_FAILED at once, while a parsed one is only
                    // queued and its success arrives later through onDeviceSuccessReceiveCMD.
                    EdanTime time = parseTime(xmlcmd);
                    if (time != null) {
                        if (commandSender != null) {
                            // The year is already the offset from 2000 stored by parseTime; with
                            // no sender yet, the command is dropped and no result is reported.
                            commandSender.enqueue(ProtocolData.getSetTimeCMD(
                                    time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond()));
                        }
                    } else {
                        setListener.onSettingResult(SETTING_FAILED);
                    }
                    break;
                case UNIT_SETTING:
                    // parseUnitType gives 0 for a missing or unknown UnitType, and 0 matches
                    // neither case, so nothing is sent and no result is reported.
                    int unit = parseUnitType(xmlcmd);
                    switch (unit) {
                        case 1:// Kpa
                            if (commandSender != null) {
                                commandSender.enqueue(ProtocolData.getUnitToKpaCMD());
                            }
                            break;
                        case 2:// mmHg
                            if (commandSender != null) {
                                commandSender.enqueue(ProtocolData.getUnitToMmHgCMD());
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case USER_SETTING:
                    // parseUserNo gives 2 for a missing or unknown USER value; that falls to
                    // default, sends nothing and reports no result.
                    int no = parseUserNo(xmlcmd);
                    switch (no) {
                        case USER_NO_0:
                            if (commandSender != null) {
                                commandSender.enqueue(ProtocolData.getUserToNO0CMD());
                            }
                            break;
                        case USER_NO_1:
                            if (commandSender != null) {
                                commandSender.enqueue(ProtocolData.getUserToNO1CMD());
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, and the caller receives no result.
            e.printStackTrace();
        }

    }

    /**
     * 用于操控当前连接设备,以及查询当前 State
     */
    @Override
    public void ControlDeviceCMD(String ControlCMD, ControlResponse listener) {
        // A null command returns before either listener is touched, unlike SendSettingCMD.
        if (ControlCMD == null) {
            return;
        }
        controlListener = listener;
        // Acknowledgements now go to the control listener.
        setListener = null;
        try {
            switch (ControlCMD) {
                // 获取当前用户
                case READ_CURRENT_USER:
                    if (commandSender != null) {
                        commandSender.enqueue(ProtocolData.getCurrentUserCMD());
                    }

                    break;
                // 获取设备时间
                case READ_DEVICE_TIME:
                    if (commandSender != null) {
                        commandSender.enqueue(ProtocolData.getDeviceTimeCMD());
                    }
                    break;
                // 开始测量
                case START_TEST:
                    if (commandSender != null) {
                        commandSender.enqueue(ProtocolData.getStopTestCMD());// 先停止,再开始
                        commandSender.enqueue(ProtocolData.getStartTestCMD());
                    }
                    break;
                //结束测量
                case STOP_TEST:
                    if (commandSender != null) {
                        commandSender.enqueue(ProtocolData.getStopTestCMD());
                    }
                    break;
                case DEVICE_DISCONNECT:
                    // Runs immediately rather than being queued, so it works even before any
                    // sender exists.
                    disconnect();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, and the caller receives no callback.
            e.printStackTrace();
        }
    }

    @Override
    public void ClearData() {
        // Performs the same teardown as disconnect but does not report DISCONNECTED; the GATT is
        // closed before the threads are flagged to stop.
        if (bleManager != null) {
            bleManager.stopNotify("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb");
            bleManager.stopIndicate("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb");
            bleManager.closeBluetoothGatt();
        }
        if (dataReceiver != null) {
            dataReceiver.stop();
        }
        if (commandSender != null) {
            commandSender.stop();
        }
        if (readThread != null) {
            readThread.stopThread();
        }
    }

    /**
     * Stops the poller, the parser and the command sender. DISCONNECTED is reported whenever a
     * connect listener exists.
     */
    final void disconnect() {
        if (bleManager != null) {
            // Notifications are stopped and the GATT closed before the listener hears
            // DISCONNECTED, and the worker threads are only flagged to stop after that.
            bleManager.stopNotify("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb");
            bleManager.stopIndicate("0000ff10-0000-1000-8000-00805f9b34fb", "0000ff12-0000-1000-8000-00805f9b34fb");
            bleManager.closeBluetoothGatt();
        }
        if (connectListener != null) {
            // Each call reports again, so repeated disconnects give repeated DISCONNECTED
            // callbacks.
            connectListener.ConnectState(DISCONNECTED);
        }

        if (readThread != null) {
            readThread.stopThread();
        }
        if (dataReceiver != null) {
            dataReceiver.stop();
        }
        if (commandSender != null) {
            commandSender.stop();
        }
    }

    /**
     * Receives each scan result while the scan started by FindDevice runs.
     */
    public interface FindResponse {
        void onFindDevice(BluetoothDevice device);
    }

    /**
     * Result is SETTING_SUCCESSED or SETTING_FAILED.
     */
    public interface SetResponse {
        void onSettingResult(int Result);
    }


    /**
     * ConnectState receives CONNECTING, CONNECTED or DISCONNECTED.
     */
    public interface ConnectResponse {

        void ConnectState(int ConnectState);

    }

    /**
     * The state methods fire on every parsed poll reply, roughly every 500 ms during a connection;
     * onDeviceSuccessReceiveCMD fires only while no SetResponse is stored.
     */
    public interface ControlResponse {
        void onDeviceTestResultData(NIBP nibp);

        void onDeviceSuccessReceiveCMD();

        void onDeviceCurrentUser(int currentUser);

        void onDeviceCurrentTime(EdanTime time);

        void onDeviceWorkMode(int workMode);

        void onDeviceTestErrorCode(int errorCode);

        void onDeviceWorkStep(int workStep);

        void onDeviceCurrentTestValue(int currentTestValue);

    }

    /**
     * Queues a state query every 500 ms until stopped, reading the commandSender field on each
     * pass, so each query goes to whatever sender the field holds at that moment.
     */
    private class SendReadCurrentDataThread extends Thread {
        /**
         * Stop flag of this poller alone, so that stopping it leaves a later poller running.
         */
        private volatile boolean threadStopped = false;

        @Override
        public void run() {
            // The flag is checked once per cycle, so stopping takes effect within one 500 ms
            // sleep.
            while (!threadStopped) {
                try {
                    if (commandSender != null) {
                        commandSender.enqueue(ProtocolData.getCurrentDeviceDataCMD());
                    }
                    sleep(500);// 每隔500毫秒读取一次测量状态
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            threadStopped = true;
        }
    }

    // ###################################################################### XML PULL

    /**
     * 解析出 userNo
     */
    private static int parseUserNo(String xml) {
        // Walks the XML events and keeps the text that follows the last USER start tag; the
        // default "2" stands when there is no such element or parsing fails.
        XmlPullParser pullParser = Xml.newPullParser();
        ByteArrayInputStream in = null;
        String userno = "2";

        try {
            // A null or blank payload leaves the stream null; any exception from the parser is
            // caught and the default is kept.
            if (xml != null && !xml.trim().equals("")) {
                in = new ByteArrayInputStream(xml.getBytes());
            }

            pullParser.setInput(in, "UTF-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    // 文档开始
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    // 开始元素
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("USER")) {
                            // Steps onto the element's text node; the loop's own next() then moves
                            // past it.
                            eventType = pullParser.next();
                            userno = pullParser.getText();
                        }
                        break;
                    // 结束元素
                    case XmlPullParser.END_TAG:

                        break;

                    default:
                        break;

                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result is decided in finally, even after an exception: "0" gives 0, "1" gives 1,
            // and anything else, such as "7", ends as 2.
            if (userno.equals("0")) {
                return 0;
            } else if (userno.equals("1")) {
                return 1;
            } else if (userno.equals("2")) {
                return 2;
            }
        }
        // 其他值返回 2
        return 2;
    }

    // ###################################################################### XML PULL

    /**
     * 解析出 UnitType
     */
    private static int parseUnitType(String xml) {
        // Same walk as parseUserNo, but it reads the last UnitType element and defaults to "0".
        XmlPullParser pullParser = Xml.newPullParser();
        ByteArrayInputStream in = null;
        String unit = "0";

        try {
            if (xml != null && !xml.trim().equals("")) {
                in = new ByteArrayInputStream(xml.getBytes());
            }

            pullParser.setInput(in, "UTF-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    // 文档开始
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    // 开始元素
                    case XmlPullParser.START_TAG:
                        // Only an element named exactly UnitType counts; if it appears more than
                        // once, the last one wins.
                        if (pullParser.getName().equals("UnitType")) {
                            eventType = pullParser.next();
                            unit = pullParser.getText();
                        }
                        break;
                    // 结束元素
                    case XmlPullParser.END_TAG:

                        break;

                    default:
                        break;

                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // "1" gives 1 and "2" gives 2, while anything else, including a missing element, gives
            // 0.
            if (unit.equals("0")) {
                return 0;
            } else if (unit.equals("1")) {
                return 1;
            } else if (unit.equals("2")) {
                return 2;
            }
        }
        // 其他值返回 0
        return 0;
    }

    // ###################################################################### XML PULL

    /**
     * 解析出 EdanTime
     */
    private static EdanTime parseTime(String xml) {
        // Builds an EdanTime from the YEAR, MONTH, DAY, HOUR, MINUTE and SECOND elements,
        // returning null if anything in the parse fails.
        XmlPullParser pullParser = Xml.newPullParser();
        EdanTime time = null;
        ByteArrayInputStream in = null;

        try {
            if (xml != null && !xml.trim().equals("")) {
                in = new ByteArrayInputStream(xml.getBytes());
            }

            pullParser.setInput(in, "UTF-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    // 文档开始
                    case XmlPullParser.START_DOCUMENT:
                        // The first event is START_DOCUMENT, so the EdanTime exists before any
                        // element is read; an element that is absent leaves that field as EdanTime
                        // initialises it.
                        time = new EdanTime();
                        break;

                    // 开始元素
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("YEAR")) {
                            eventType = pullParser.next();
                            // Stored as years since 2000, so a YEAR of 2000 + n is stored as n.
                            time.setYear(Integer.valueOf(pullParser.getText()) - 2000);
                        } else if (pullParser.getName().equals("MONTH")) {
                            eventType = pullParser.next();
                            time.setMonth(Integer.valueOf(pullParser.getText()));
                        } else if (pullParser.getName().equals("DAY")) {
                            eventType = pullParser.next();
                            time.setDay(Integer.valueOf(pullParser.getText()));
                        } else if (pullParser.getName().equals("HOUR")) {
                            eventType = pullParser.next();
                            time.setHour(Integer.valueOf(pullParser.getText()));
                        } else if (pullParser.getName().equals("MINUTE")) {
                            eventType = pullParser.next();
                            time.setMinute(Integer.valueOf(pullParser.getText()));
                        } else if (pullParser.getName().equals("SECOND")) {
                            eventType = pullParser.next();
                            time.setSecond(Integer.valueOf(pullParser.getText()));
                        }
                        break;
                    // 结束元素
                    case XmlPullParser.END_TAG:

                        break;

                    default:
                        break;

                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A NumberFormatException from Integer.valueOf, or any parser error, lands here and
            // the partial time is discarded; SendSettingCMD reports that null as SETTING_FAILED.
            time = null;
        }
        return time;
    }

}
