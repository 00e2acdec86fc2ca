package com.elvetia.voicenet.engine;

/**
 * One frame that the engine collected, as the bytes it was given.
 */
public class Image {

    private final byte[] data;

    public Image(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
