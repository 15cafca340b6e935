package com.norrira.stcontrol;

public class M2MBLEController {

    public static enum ConnState {
        CONN_OK, MKEY_ERROR, BLE_ERROR, UNKNOWN_ERROR
    }

    public static enum CommError {
        CMD_TIMEOUT, CMD_SENT_TOO_FAST, INVALID_BLE_MSG
    }

    public static enum ModPwdState {
        MOD_PWD_OK, FAILED_TO_MODIFY_PASSWD, INVALID_PASSWD, INCORRECT_OLD_PASSWD
    }

    public static enum mKeyError {
        MKEY_CANNOT_RECLAIM, MKEY_OUT_OF_USE
    }

    public static enum sKeyError {
        SKEY_FAILED_TO_RESET, SKEY_FAILED_TO_UNPAIR, SKEY_FAILED_TO_PAIR, SKEY_OUT_OF_USE, SKEY_INVALID_ROMID
    }

    public static enum WiFiConfigError {
        WIFI_SWITCH_FAIL_LOWPOWER, WIFI_SWITCH_FAIL_OTHER
    }

    public static enum ModeType {
        MODE_HOME, MODE_OFFICE
    }

    public static enum CmdType {
        CMDTYPE_UNLOCK, CMDTYPE_ALARMON, CMDTYPE_ALARMOFF, CMDTYPE_OFFICEMODE, CMDTYPE_HOMEMODE,
        CMDTYPE_SYNCTIME, CMDTYPE_ILLEGAL_UNLOCK, CMDTYPE_ILLEGAL_TRIES
    }

    public static enum RFIDAdd {
        ADD_RFID_SUCCESS, ADD_RFID_ERROR, ADD_RFID_TIME_OUT, ADD_RFID_EXIST, ADD_RFID_NUM_OUT
    }
}
