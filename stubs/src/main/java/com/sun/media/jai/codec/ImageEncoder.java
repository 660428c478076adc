/*
 * Stand-in for com.sun.media.jai.codec.ImageEncoder of the JAI codec, which is not served.
 * Hands on to the JDK's own ImageIO writer (javax.imageio, format "tiff"): COMPRESSION_GROUP4 is
 * written as "CCITT T.6", the extra fields as fields of the image's TIFF directory.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encoding shifts the raster to a zero origin, wraps it in a BufferedImage and writes it with the
 * first ImageIO writer for the format.
 */
public class ImageEncoder {

    private final String Format;
    private final OutputStream Output;
    private final TIFFEncodeParam Param;

    ImageEncoder(String format, OutputStream output, TIFFEncodeParam param) {
        Format = format;
        Output = output;
        Param = param;
    }

    public void encode(Raster raster, ColorModel colorModel) throws IOException {
        WritableRaster pixels = raster.createCompatibleWritableRaster();
        pixels.setRect(-raster.getMinX(), -raster.getMinY(), raster);
        BufferedImage image = new BufferedImage(colorModel, pixels, colorModel.isAlphaPremultiplied(), null);

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(Format);
        if (!writers.hasNext()) {
            throw new IOException("No image writer for " + Format);
        }
        ImageWriter writer = writers.next();

        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        // Only Group 4 is mapped; other compression values keep the writer's default, unlike JAI,
        // which honours its other constants.
        if (Param.getCompression() == TIFFEncodeParam.COMPRESSION_GROUP4) {
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionType("CCITT T.6");
        }

        TIFFDirectory directory = new TIFFDirectory(new TIFFTagSet[] {BaselineTIFFTagSet.getInstance()}, null);
        for (TIFFField field : Param.getExtraFields()) {
            TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(field.Tag);
            if (tag == null) {
                tag = new TIFFTag("Tag" + field.Tag, field.Tag, 1 << field.Type);
            }
            directory.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, field.Type, field.Count, field.Data));
        }

        try (ImageOutputStream stream = ImageIO.createImageOutputStream(Output)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), writeParam);
        } finally {
            writer.dispose();
        }
    }
}
