/*
 * Runs on the UI thread and delivers the stored scan result to the forwarder's onDeviceFound.
 */
package com.veldelio.multibeacon;

class UiThreadPoster implements Runnable {
    final ScanResultPoster poster;

    UiThreadPoster(ScanResultPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        poster.forwarder.onDeviceFound(poster.device, poster.rssi, poster.advData);
    }
}
