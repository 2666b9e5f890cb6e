package com.dorlarix.BeaconConf.data;

/**
 * One row of the interval (or connection-mode) picker: the label shown and the value saved.
 */
public class BroadCastingInterval {
    private String text;
    private String value;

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
}
