/*
 * Stand-in for com.sun.media.jai.codec.TIFFField of the JAI codec, which is not served.
 * One TIFF field (tag number, TIFF data type, count, data: for RATIONAL a long[count][2]),
 * written by ImageEncoder as a field of the image's TIFF directory.
 */
package com.sun.media.jai.codec;

public class TIFFField {

    public static final int TIFF_RATIONAL = 5;

    final int Tag;
    final int Type;
    final int Count;
    final Object Data;

    public TIFFField(int tag, int type, int count, Object data) {
        Tag = tag;
        Type = type;
        Count = count;
        Data = data;
    }
}
