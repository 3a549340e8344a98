package com.zenlerex.bleaircleaner.module;

/**
 * A decoded frame: the command index byte and the data between it and the checksum.
 */
public class DataBean {

    private byte index;
    private byte[] data;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
