package com.bugull.okstream.pojo;

/**
 * Stand-in for the serial library's received message (no registry serves the library): the raw
 * bytes of one frame.
 */
public class SerialData {
    private byte[] rawData;

    public SerialData() {
    }

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
