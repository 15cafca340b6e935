/*
 * Declares an activity that adds nothing to BleBasicControlActivity.
 */
package com.norrira.ddzm.ui.activity;

public class ModifyDevicePWActivity extends BleBasicControlActivity {

}
