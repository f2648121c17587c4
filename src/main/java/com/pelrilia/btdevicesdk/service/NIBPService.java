/*
 * Declares the operations offered to callers: finding a device, connecting to one by address,
 * sending setting and control commands, and clearing data, with results returned through
 * NIBPDevice callback types.
 */
package com.pelrilia.btdevicesdk.service;

import com.pelrilia.btdevicesdk.device.NIBPDevice;

public interface NIBPService {


	void ConnectDevice(String mac, NIBPDevice.ConnectResponse connectResponse);


	void FindDevice(NIBPDevice.FindResponse scanResponse);

	void SendSettingCMD(String cmd, String para, NIBPDevice.SetResponse setResponse);

	void ControlDeviceCMD(String cmd, NIBPDevice.ControlResponse controlResponse);


	void ClearData();

}
