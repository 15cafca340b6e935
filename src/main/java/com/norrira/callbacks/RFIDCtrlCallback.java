package com.norrira.callbacks;

import com.norrira.stcontrol.M2MBLEController;

/**
 * Results of ID card operations; flash is the card's slot on the lock.
 */
public interface RFIDCtrlCallback {

    void onRunRFIDCard(boolean running);

    void onAddRFIDCard(M2MBLEController.RFIDAdd result, String rfId, int flash);

    void onDeleteRFIDCard(boolean success);

    void onResetRFIDCard(boolean success);
}
