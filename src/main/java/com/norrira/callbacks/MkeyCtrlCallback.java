package com.norrira.callbacks;

import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.model.MobileKey;

import java.util.List;

/**
 * Results of mobile key operations; a null list means the read failed.
 */
public interface MkeyCtrlCallback {

    void onMKeyReceived(int pin, String ltkHex);

    void onMKeyListReceived(List<MobileKey> keys);

    void onMKeyReclaimed(int pin);

    void onMKeyError(M2MBLEController.mKeyError error);

    void onMKeyReset();
}
