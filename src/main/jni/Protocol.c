/*
 * libProtocol: the command frames of util/ProtocolData.
 * A frame is 0x55, command, length, data..., checksum, 0xAA, where length counts the data bytes
 * and the checksum is the inverted low byte of the sum of command, length and data.
 */
#include <jni.h>

/* Queries use the code that their reply carries. */
#define CMD_CURRENT_USER       0x5C
#define CMD_DEVICE_TIME        0x6A
#define CMD_TEST_RESULT        0x7F
#define CMD_USER_DATA_COUNT    0x8A
#define CMD_CURRENT_DEVICE     0x92
/* Settings and controls. */
#define CMD_START_TEST         0x31
#define CMD_STOP_TEST          0x32
#define CMD_UNIT_TO_MMHG       0x41
#define CMD_UNIT_TO_KPA        0x42
#define CMD_USER_TO_NO0        0x50
#define CMD_USER_TO_NO1        0x51
#define CMD_SET_TIME           0x60

static jbyteArray frame(JNIEnv *env, int command, const jbyte *data, int length) {
    jbyte out[3 + 255 + 2];
    int sum = command + length;
    int i;
    out[0] = 0x55;
    out[1] = (jbyte) command;
    out[2] = (jbyte) length;
    for (i = 0; i < length; i++) {
        out[3 + i] = data[i];
        sum += data[i] & 0xff;
    }
    out[3 + length] = (jbyte) ~(sum & 0xff);
    out[4 + length] = (jbyte) 0xAA;
    jbyteArray result = (*env)->NewByteArray(env, length + 5);
    (*env)->SetByteArrayRegion(env, result, 0, length + 5, out);
    return result;
}

#define NO_DATA_FRAME(name, command) \
    JNIEXPORT jbyteArray JNICALL Java_com_pelrilia_btdevicesdk_util_ProtocolData_##name(JNIEnv *env, jclass cls) { \
        return frame(env, command, NULL, 0); \
    }

NO_DATA_FRAME(getCurrentUserDataCountCMD, CMD_USER_DATA_COUNT)
NO_DATA_FRAME(getDeviceTimeCMD, CMD_DEVICE_TIME)
NO_DATA_FRAME(getStartTestCMD, CMD_START_TEST)
NO_DATA_FRAME(getStopTestCMD, CMD_STOP_TEST)
NO_DATA_FRAME(getUnitToMmHgCMD, CMD_UNIT_TO_MMHG)
NO_DATA_FRAME(getUnitToKpaCMD, CMD_UNIT_TO_KPA)
NO_DATA_FRAME(getCurrentUserCMD, CMD_CURRENT_USER)
NO_DATA_FRAME(getUserToNO0CMD, CMD_USER_TO_NO0)
NO_DATA_FRAME(getUserToNO1CMD, CMD_USER_TO_NO1)
NO_DATA_FRAME(getTestResultCMD, CMD_TEST_RESULT)
NO_DATA_FRAME(getCurrentDeviceDataCMD, CMD_CURRENT_DEVICE)

JNIEXPORT jbyteArray JNICALL Java_com_pelrilia_btdevicesdk_util_ProtocolData_getSetTimeCMD(JNIEnv *env, jclass cls,
        jint year, jint month, jint day, jint hour, jint minute, jint second) {
    jbyte data[6] = {(jbyte) year, (jbyte) month, (jbyte) day, (jbyte) hour, (jbyte) minute, (jbyte) second};
    return frame(env, CMD_SET_TIME, data, 6);
}
