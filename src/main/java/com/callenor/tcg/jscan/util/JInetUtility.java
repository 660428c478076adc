/*
 * Static helpers for a scanning client: they encode an AWT image onto a caller's stream as JPEG,
 * gray JPEG, PNG or 200 DPI Group 4 TIFF, save a settings map to a properties file under the
 * user's home folder and load it back, and upload a document to a web service as a multipart POST.
 * Saving and loading share one key scheme: each JWS in a list value is spread into indexed keys by
 * JWS.toProperties and rebuilt by JWS.fromProperties. send builds its URL from a JWS and drives a
 * MultipartUtility through openConnection, form fields, one file part and finish, in that order.
 */
package com.callenor.tcg.jscan.util;

import com.callenor.tcg.jscan.JInetScannerService;
import com.callenor.tcg.jscan.JInetWebLocalServiceException;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.KeysConstant;
import com.callenor.tcg.jscan.message.JInetResponse;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.swing.ImageIcon;

import org.json.simple.parser.ParseException;

import scc.tcg.eas.log.InetLogger;

public class JInetUtility {

    /**
     * One logger shared by every static method, created once when the class loads.
     */
    private static InetLogger ILog;
    static {
        ILog = InetLogger.create("JInetUtility");
    }

    public static void main(String[] args) throws IOException {
        Runtime.getRuntime().exec("notepad.exe");
    }

    /**
     * Redraws the image into an opaque RGB buffer before encoding, so any alpha is dropped; the
     * image must already be loaded, because getWidth(null) and getHeight(null) return -1 otherwise
     * and the BufferedImage constructor then throws.
     */
    public static void imageToJpeg(Image image, OutputStream output) throws IOException {
        String ext = "jpeg";
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bufferedImage.createGraphics().drawImage(image, 0, 0, null);
        ImageIO.write(bufferedImage, ext, output);
        output.flush();
    }

    /**
     * Same as imageToJpeg, but drawing into an 8-bit gray buffer turns colour into one gray
     * channel before the JPEG is written.
     */
    public static void imageToJpegGray(Image image, OutputStream output) throws IOException {
        String ext = "jpeg";
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
        bufferedImage.createGraphics().drawImage(image, 0, 0, null);
        ImageIO.write(bufferedImage, ext, output);
        output.flush();
    }

    /**
     * Writes PNG from an opaque RGB copy, so transparent pixels come out in the buffer's fill
     * colour rather than transparent.
     */
    public static void imageToPng(Image image, OutputStream output) throws IOException {
        String ext = "png";
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bufferedImage.createGraphics().drawImage(image, 0, 0, null);
        ImageIO.write(bufferedImage, ext, output);
        output.flush();
    }

    public static void imageToTiffGroup4(Image image, OutputStream output) throws IOException {

        // Interleaved RGB entries of a two-colour map: entry 0 is white (FF FF FF) and entry 1 is
        // black (00 00 00).
        byte cmap[] = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        // A one-bit-per-pixel buffer, which is the only depth Group 4 compression accepts.
        BufferedImage bufferout = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);

        Graphics2D graphics = bufferout.createGraphics();
        graphics.setXORMode(Color.WHITE);
        AffineTransform affineTransform = AffineTransform.getTranslateInstance(0, 0);
        graphics.transform(affineTransform);

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        TIFFEncodeParam encParam = new TIFFEncodeParam();
        encParam.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);

        /*  Set the XResolution and YResolution tag values to be 200 DPI */
        TIFFField fields[] = new TIFFField[2];

        // TIFF resolution is a rational number written as numerator and denominator, so 200 over 1
        // gives 200 DPI; a new array is made for each field so the two fields do not share one
        // value array.
        long[][] value = new long[1][2];
        value[0][0] = 200;
        value[0][1] = 1;
        fields[0] = new TIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION, TIFFField.TIFF_RATIONAL, 1, value);

        value = new long[1][2];
        value[0][0] = 200;
        value[0][1] = 1;
        fields[1] = new TIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION, TIFFField.TIFF_RATIONAL, 1, value);

        encParam.setExtraFields(fields);

        // Pairs the raster with the white-then-black map from cmap, so pixel value 0 is encoded as
        // white and 1 as black.
        IndexColorModel colorModel = new IndexColorModel(1, 2, cmap, 0, false);
        Raster raster = bufferout.getRaster();

        ImageEncoder encImage = ImageCodec.createImageEncoder("tiff", output, encParam);
        encImage.encode(raster, colorModel);

        output.flush();
    }

    /**
     * 130 random bits printed in base 32 give at most 26 characters (130 / 5); a random value with
     * leading zero bits gives a shorter string.
     */
    public static String randomString() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Uses the default file name, so the data goes to jinetscan.properties.
     */
    public static boolean propertiesStore(HashMap<String, Object> props) {
        return propertiesStore(props, "jinetscan");
    }

    public static synchronized boolean propertiesStore(HashMap<String, Object> props, String propName) {
        return propertiesStoreFile(props, propName);
    }

    public static HashMap<String, Object> propertiesLoad() {
        return propertiesLoad("jinetscan");
    }

    public static HashMap<String, Object> propertiesLoad(String propName) {
        return propertiesLoadFile(propName);
    }

    /**
     * Returns true when the file was written or there was nothing to write, and false when the
     * folder can't be created or a JWS or I/O error is caught.
     */
    public static synchronized boolean propertiesStoreFile(HashMap<String, Object> props, String propName) {
        try {
            // An empty map returns true without touching the file, so an existing file keeps its
            // old contents.
            if (props.isEmpty()) {
                return true;
            }
            String homePath = System.getProperty("user.home") + File.separator + ".jinetsrv";

            File file = new File(homePath);

            if (!file.exists()) {
                // mkdir creates only the last folder, so this relies on the home folder already
                // existing.
                if (!file.mkdir()) {
                    return false;
                }
            }

            java.util.Properties propsFile = new java.util.Properties();

            Iterator keys = props.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object object = props.get(key);
                // A list value is taken to hold JWS items; each one writes its own keys built from
                // the map key and its index in the list.
                if (object instanceof ArrayList) {                                                      // Web service list
                    ArrayList<JWS> valueList = (ArrayList<JWS>) object;
                    for (int i = 0; i < valueList.size(); i++) {
                        valueList.get(i).toProperties(key, i, propsFile);
                    }
                } else {
                    // Every other value is stored as its toString text; a null value throws
                    // NullPointerException here, which the catch below does not handle.
                    propsFile.put(key, props.get(key).toString());
                }
            }

            String sessFilename = homePath + File.separator + propName + ".properties";

            try (FileOutputStream fileOutput
                    = new FileOutputStream(sessFilename)) {
                propsFile.store(fileOutput, null);
            }

            return true;
        } catch (JInetWebLocalServiceException | IOException ex) {
            ILog.exception("propertiesStoreFile()", ex);

            return false;
        }
    }

    /**
     * Returns null when the file is missing or can't be read, otherwise a map whose values are
     * strings, Integers for the two port keys, or a list of JWS rebuilt from indexed keys.
     */
    public static HashMap<String, Object> propertiesLoadFile(String propName) {

        ArrayList<Integer> keyList = new ArrayList<>();
        ArrayList<JWS> wsList = new ArrayList<>();

        String homePath = System.getProperty("user.home") + File.separator + ".jinetsrv";
        String sessFilename = homePath + File.separator + propName + ".properties";

        File file = new File(sessFilename);

        if (!file.exists()) {
            return null;
        }

        HashMap<String, Object> props = new HashMap<>();

        try (FileInputStream fileInput
                = new FileInputStream(sessFilename)) {

            java.util.Properties propsFile = new java.util.Properties();
            propsFile.load(fileInput);

            Enumeration<?> keys = propsFile.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();

                // A list key has the form list-name.index.field, so the second part gives the
                // index of the JWS it belongs to.
                String[] propKeys = key.split("\\.");

                if (propKeys[0].equals(KeysConstant.WSLIST)) {

                    int index = Integer.parseInt(propKeys[1]);

                    // Several keys share one index; keyList makes sure each index builds its JWS
                    // only once, because fromProperties reads all of that entry's fields itself.
                    if (!keyList.contains(index)) {
                        wsList = (ArrayList<JWS>) props.get(propKeys[0]);
                        if (wsList == null) {
                            wsList = new ArrayList<>();
                        }
                        JWS jws = new JWS();
                        jws.fromProperties(KeysConstant.WSLIST, index, propsFile);
                        // Items are added in the order Properties enumerates its keys, which is
                        // hash order, so the list need not follow the saved indexes.
                        wsList.add(jws);
                        keyList.add(index);
                    }

                    props.put(propKeys[0], wsList);

                } else {
                    // Only the two port keys are turned back into Integers; every other plain
                    // value comes back as a String, whatever type it had when saved.
                    switch (key) {
                        case KeysConstant.SYSPROXYPORT:
                            props.put(key, Integer.parseInt(propsFile.getProperty(key)));
                            break;
                        case KeysConstant.LCSPORT:
                            props.put(key, Integer.parseInt(propsFile.getProperty(key)));
                            break;
                        default:
                            props.put(key, propsFile.getProperty(key));
                            break;
                    }
                }
            }

        } catch (IOException | JInetWebLocalServiceException ex) {
            ILog.exception("propertiesLoadFile()", ex);

            return null;
        }

        return props;
    }

    public static String genWSUUID() {
        // The result is "sp-" plus a 36-character random UUID, 39 characters in all.
        return "sp" + "-" + UUID.randomUUID().toString();
    }

    /**
     * Returns the first HTTP proxy that the default selector picks for the URI; a direct-only
     * answer or a malformed URI gives null.
     */
    public static Proxy getHttpSystemProxy(String uriString) {

        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(uriString));
            if (proxies == null) {
                return null;
            }

            for (Proxy proxy : proxies) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    return proxy;
                }
            }

            return null;

        } catch (URISyntaxException ex) {
            ex.printStackTrace(InetLogger.LogErr);
            return null;
        }
    }

    public static String jwsName(String server, int port) {
        return server + ":" + port;
    }

    public static boolean isEmpty(String value) {
        // Text made only of whitespace also counts as empty.
        return value == null || value.trim().equals("");
    }

    public static String hexString(byte[] bytes) {
        char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps a negative byte from sign-extending into a negative
            // index: byte 0xA7 gives (0xA0 >> 4) = 10, which is 'a', then 0x07 gives '7', so "a7".
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Throws IOException for any status other than 200, carrying the status and the body; a 200
     * reply that the service marks as failed is logged but still returned.
     */
    public static JInetResponse send(JWS jws, byte[] images, String filename, String contentType, String process, boolean retry, int retryTime) throws IOException, ParseException {

        StringBuilder urlBuilder;

        if (jws.WSPROTOCOL.equals("wss")) {
            urlBuilder = new StringBuilder("https://");
        } else {
            urlBuilder = new StringBuilder("http://");
        }

        urlBuilder.append(jws.WSSERVER).append(":").append(jws.WSPORT);
        urlBuilder.append("/jinetdocarchive30/uploadfile");
        String url = urlBuilder.toString();

        // retryTime only changes the log text; the retry flag sent to the server comes from retry.
        if (retryTime == 0) {
            ILog.devdebug("sendImage(...)", url);
        } else {
            ILog.devdebug("sendImage(...)", url + " retry " + retryTime);
        }

        MultipartUtility mpult = new MultipartUtility(url, "utf-8");

        // openConnection must run first, because it creates the writer that addFormField and
        // addFilePart write through.
        mpult.openConnection();
        mpult.addFormField("process", process);
        mpult.addFormField("retry", String.valueOf(retry));
        int length = images.length;
        ByteArrayInputStream inputImage = new ByteArrayInputStream(images, 0, images.length);

        // The explicit length is written as the part's Content-Length, so the header matches the
        // byte array exactly.
        mpult.addFilePart("jinet-filename", inputImage, length, filename, contentType);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // finish copies the success body, or the error body if there is one, into bout, so the
        // error message below can include the server's text.
        int status = mpult.finish(bout);

        if (status != HttpURLConnection.HTTP_OK) {
            String message = status + " " + bout.toString().trim();
            ILog.error("sendImage(...)", message);
            throw new IOException("Http status " + message);
        }
        String response = bout.toString().trim();
        JInetResponse jRes = JInetResponse.fromString(response);

        if (!jRes.isSuccess()) {
            ILog.error("send(...)", response);
        }

        return jRes;
    }

    public static Image createImage(String path, String description) {
        // The path is resolved against the JInetScannerService class, so a path without a leading
        // slash is looked up in that class's package.
        URL imageURL = JInetScannerService.class.getResource(path);

        if (imageURL == null) {
            System.err.println("Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

}
