/*
 * Stand-in for com.sun.media.jai.codec.TIFFEncodeParam of the JAI codec, which is not served.
 * Holds the compression and the extra TIFF fields that ImageEncoder hands on to the JDK's TIFF writer.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {

    public static final int COMPRESSION_GROUP4 = 4;

    private int Compression;
    private TIFFField[] ExtraFields = new TIFFField[0];

    public void setCompression(int compression) {
        Compression = compression;
    }

    int getCompression() {
        return Compression;
    }

    public void setExtraFields(TIFFField[] fields) {
        ExtraFields = fields;
    }

    TIFFField[] getExtraFields() {
        return ExtraFields;
    }
}
