package com.veldelio.multibeacon;

/**
 * Decides whether the back key leaves the beacon list without the exit dialog. The list always
 * asks first.
 */
public class BackPressHelper {

    public static boolean skipExitConfirm() {
        return false;
    }
}
