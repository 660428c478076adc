/*
 * Stand-in for SK.gnome.morena.MorenaImage of the TWAIN scanner library, which is not served.
 * Taking an image reads the source's next page file (see TwainSource); the image is an ImageProducer
 * that hands on to the read BufferedImage's own producer, so it delivers at once in startProduction.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MorenaImage implements ImageProducer {

    private final BufferedImage Page;
    private final ImageProducer Producer;

    public MorenaImage(TwainSource source) throws TwainException {
        File file = source.takePage();
        if (file == null) {
            Page = null;
            Producer = null;
            return;
        }
        try {
            Page = ImageIO.read(file);
        } catch (IOException ex) {
            throw new TwainException("Page not readable: " + file + ": " + ex.getMessage());
        }
        if (Page == null) {
            throw new TwainException("Page not readable: " + file);
        }
        Producer = Page.getSource();
    }

    public int getStatus() {
        return (Page != null) ? ImageConsumer.STATICIMAGEDONE : ImageConsumer.IMAGEABORTED;
    }

    public int getPixelSize() {
        return (Page != null) ? Page.getColorModel().getPixelSize() : 0;
    }

    @Override
    public void addConsumer(ImageConsumer ic) {
        if (Producer != null) {
            Producer.addConsumer(ic);
        }
    }

    @Override
    public boolean isConsumer(ImageConsumer ic) {
        return Producer != null && Producer.isConsumer(ic);
    }

    @Override
    public void removeConsumer(ImageConsumer ic) {
        if (Producer != null) {
            Producer.removeConsumer(ic);
        }
    }

    @Override
    public void startProduction(ImageConsumer ic) {
        if (Producer != null) {
            Producer.startProduction(ic);
        } else {
            ic.imageComplete(ImageConsumer.IMAGEABORTED);
        }
    }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        if (Producer != null) {
            Producer.requestTopDownLeftRightResend(ic);
        }
    }
}
