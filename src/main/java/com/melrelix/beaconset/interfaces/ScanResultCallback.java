/*
 * Receives the list of beacons that a scan has found.
 */
package com.melrelix.beaconset.interfaces;

import com.melrelix.beaconset.MinewBeacon;

import java.util.List;

public interface ScanResultCallback {
    /**
     * 搜索到的结果会返回到此回调中
     * @param minewBeacons
     */
    void onScanResult(List<MinewBeacon> minewBeacons);

}
