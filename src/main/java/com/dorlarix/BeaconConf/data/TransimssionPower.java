package com.dorlarix.BeaconConf.data;

/**
 * One transmit power row: text is the power in dBm, value the level index as a decimal string,
 * meters the coverage in metres (may be empty).
 */
public class TransimssionPower {
    private String text;
    private String value;
    private String meters;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMeters() {
        return meters;
    }

    public void setMeters(String meters) {
        this.meters = meters;
    }
}
