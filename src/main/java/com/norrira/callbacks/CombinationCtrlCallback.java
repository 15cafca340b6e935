package com.norrira.callbacks;

import com.norrira.stcontrol.model.Combination;

import java.util.List;

/**
 * Results of combination operations; a null list means the read failed.
 */
public interface CombinationCtrlCallback {

    void onPermanentCombinationSet(boolean success);

    void onOneTimeCombRepoGenerated(boolean success);

    void onOneTimeCombRepoReceived(List<Combination> combinations);
}
