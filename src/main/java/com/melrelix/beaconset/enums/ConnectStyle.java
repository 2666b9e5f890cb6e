/*
 * Choices for how a beacon connection target is picked.
 */
package com.melrelix.beaconset.enums;

public  enum ConnectStyle {
    connect_single,  //连接单独的Beacon
    connect_mult ,
    connect_dis,  //离最近的beacon进行连接
}
