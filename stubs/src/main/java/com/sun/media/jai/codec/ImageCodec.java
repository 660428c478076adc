/*
 * Stand-in for com.sun.media.jai.codec.ImageCodec of the JAI codec, which is not served.
 * createImageEncoder gives an ImageEncoder that writes through the JDK's own ImageIO writer of that format.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public class ImageCodec {

    private ImageCodec() {
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream output, TIFFEncodeParam param) {
        return new ImageEncoder(name, output, param);
    }
}
