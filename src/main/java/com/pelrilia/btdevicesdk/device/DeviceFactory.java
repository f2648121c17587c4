/*
 * Maps a device-type string to a driver: DEVICE_EDAN_NIBP gives an NIBPDevice, and any other type
 * gives null.
 */
package com.pelrilia.btdevicesdk.device;

import android.app.Activity;
import android.content.Context;

import com.pelrilia.btdevicesdk.service.NIBPService;

/**
 * 创建对应的设备
 */
public class DeviceFactory {

    public static final String DEVICE_EDAN_NIBP = "device_edan_nibp";

    public static NIBPService createDevice(String deviceType, Context context, Activity activity) throws Exception {
        // A null deviceType throws NullPointerException from the String switch.
        switch (deviceType) {
            case DEVICE_EDAN_NIBP:
                return new NIBPDevice(context, activity);
        }
        return null;
    }

}
