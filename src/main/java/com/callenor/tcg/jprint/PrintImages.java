/*
 * Prints pages by fetching each one as an image over HTTP GET from its URL list and drawing it
 * stretched to fill the imageable area. The print system can call print more than once for the
 * same page, so the last decoded image and its index are cached to avoid fetching it again. An
 * optional progress bar moves forward with each page. It is disposed when printing passes the last
 * URL, when an image cannot be decoded, or when a fetch fails. Lists passed in are stored by
 * reference, not copied.
 */
package com.callenor.tcg.jprint;

import com.callenor.tcg.jscan.util.ProgressBar;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import scc.tcg.eas.log.InetLogger;

public class PrintImages implements Printable {

    private InetLogger ILog = InetLogger.create("PrintImages", "2EF69E6650");
    /**
     * -1 means nothing is cached, since page indexes start at 0.
     */
    private int LastIndex = -1;
    private RenderedImage LastImage = null;

    private ArrayList<String> PrintList = new ArrayList<>();

    private ProgressBar PrintProgress = null;

    public PrintImages() {

    }

    public PrintImages(ArrayList<String> printList) {
        this.PrintList = printList;
    }

    public void addUrlPrintList(String imageUrl) {
        this.PrintList.add(imageUrl);
    }

    public void setUrlPrintList(ArrayList<String> printList) {
        this.PrintList = printList;
    }

    public void setProgress(ProgressBar PrintProgress) {
        this.PrintProgress = PrintProgress;
    }

    private void updateProgress(long value) {
        if (this.PrintProgress != null) {
            this.PrintProgress.updateProgress(value);
        }
    }

    private void closeProgress() {
        if (this.PrintProgress != null) {
            this.PrintProgress.dispose();
        }
        // The field is cleared so that later calls do nothing.
        this.PrintProgress = null;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

        // An index past the list's end tells the print system the job is over.
        if (pageIndex >= PrintList.size()) {
            closeProgress();
            return NO_SUCH_PAGE;
        }

        if (pageIndex == LastIndex) {
            ILog.devdebug("print(...)", "Use print data cache...");
        } else {
            ILog.devdebug("print(...)", "Fresh print data...");

            try {
                ILog.debug("print(...)", "Print page: " + pageIndex);
                LastImage = loadImage(pageIndex);
            } catch (IOException ex) {
                closeProgress();
                // print cannot throw IOException, so the load error is rethrown as a
                // PrinterException carrying its message.
                throw new PrinterException(ex.getMessage());
            }
        }

        RenderedImage renderImage = LastImage;
        LastIndex = pageIndex;

        // ImageIO.read returns null when no reader recognises the data; that ends the job at this
        // page.
        if (renderImage != null) {
            Graphics2D graphics2D = (Graphics2D) graphics;

            graphics2D.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            int imgWidth = renderImage.getWidth();
            int imgHeight = renderImage.getHeight();

            // Example: an imageable area of 451 by 697 points and an image of 2480 by 3508 pixels
            // give xRatio 0.1819 × 0.99 ≈ 0.1800 and yRatio ≈ 0.1987. The ratios are independent,
            // so the aspect ratio is not kept.
            double xRatio = pageFormat.getImageableWidth() / imgWidth;
            double yRatio = pageFormat.getImageableHeight() / imgHeight;

            // Shrinking the width by 1% keeps the right edge inside the imageable area.
            xRatio *= 0.99;

            graphics2D.scale(xRatio, yRatio);
            AffineTransform at = new AffineTransform();
            graphics2D.drawRenderedImage(renderImage, at);
            // The bar receives the 0-based index, so the last page reports size - 1.
            this.updateProgress(pageIndex);
            return PAGE_EXISTS;
        } else {
            this.closeProgress();
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Accepts only status 200; any other status throws an IOException such as "404: Not Found".
     * The cast requires an http or https URL.
     */
    private RenderedImage loadImage(int index) throws IOException {
        String imgUrl = this.PrintList.get(index);

        URL url = new URL(imgUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        int statusCode = connection.getResponseCode();

        if (statusCode == HttpURLConnection.HTTP_OK) {
            try (InputStream input = connection.getInputStream()) {
                return ImageIO.read(input);
            }
        } else {
            throw new IOException(statusCode + ": " + connection.getResponseMessage());
        }
    }

    private void byPassOneWaySSL() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        // no-op
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        // no-op
                    }
                }
            };

            HostnameVerifier hostnameVerifier = (String string, SSLSession ssls) -> true;
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            ILog.exception("byPassOneWaySSL()", ex);
        }
    }
}
