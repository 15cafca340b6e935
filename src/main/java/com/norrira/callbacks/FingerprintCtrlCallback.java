package com.norrira.callbacks;

/**
 * Results of fingerprint enrolment, deletion and reset; codes in M2MBLEProtocol.
 */
public interface FingerprintCtrlCallback {

    void onFingerprintAdd(boolean success, int code, int data);

    void onFingerprintDel(boolean success, int code);

    void onFingerprintReset(boolean success, int code);
}
