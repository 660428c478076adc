/*
 * Lets the user pick a printer through the platform print dialog and sends pages to it through the
 * javax.print service API. printerPrint builds one image URL per requested page from the websocket
 * server settings and the request, hands them to PrintImages with a progress bar, shows the
 * dialog, then submits the job. printerTest sends a fixed one-page test sheet instead. All of them
 * share PrintAttribute and PrinterService: the dialog edits the attributes in place and replaces
 * the service only when the user confirms. changePrintDialogIcon starts a polling timer before the
 * dialog opens so that it can find that dialog once focus moves to it.
 */
package com.callenor.tcg.jprint;

import com.callenor.tcg.jscan.JInetScannerService;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.process.JInetException;
import com.callenor.tcg.jscan.process.ServiceInterface;
import com.callenor.tcg.jscan.util.ProgressBar;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import scc.tcg.eas.log.InetLogger;

public class JInetPrintDocument {

    InetLogger ILog = InetLogger.create("JInetPrintDocument", "2EF69E8D40");
    /**
     * Character pool for request ids: digits, upper-case letters, the decimal digits of the
     * class-load time in milliseconds, then lower-case letters; it is built once per class load.
     */
    private static final String AlphaNumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" + new Date().getTime() + "abcdefghijklmnopqrstuvwxyz";

    /**
     * Edited in place by the print dialog and reused by every job from this instance; adding a
     * JobName replaces the previous one, because an attribute set holds one value per category.
     */
    private final PrintRequestAttributeSet PrintAttribute = new HashPrintRequestAttributeSet();
    /**
     * Starts as the system default printer, which is null when none is installed;
     * showPrinterDialog replaces it with the user's choice.
     */
    private PrintService PrinterService;

    private ServiceInterface ServiceOwner;

    /**
     * Manual run that queues one image URL, asks for a printer, then prints; printDocument runs
     * even if the dialog is cancelled, using whatever service is already set.
     */
    public static void main(String[] args) throws Exception {

        PrintImages printImages = new PrintImages();
        printImages.addUrlPrintList("http://localhost:9080/ROS-08.L.169648_2.tif");
        JInetPrintDocument jpd = new JInetPrintDocument();
        jpd.showPrinterDialog();
        jpd.printDocument(printImages);
    }

    public JInetPrintDocument(ServiceInterface owner) {
        // Chaining to the no-arg constructor sets the A4 defaults and the default service before
        // the owner is stored.
        this();
        this.ServiceOwner = owner;

    }

    public JInetPrintDocument() {
        this.PrintAttribute.add(MediaSizeName.ISO_A4);
        // A4 is about 8.27 by 11.69 inches, so a 0.1 inch margin on each side leaves 8.27 - 0.2 =
        // 8.07 by 11.69 - 0.2 = 11.49.
        this.PrintAttribute.add(new MediaPrintableArea(0.1f, 0.1f, 8.07f, 11.49f, MediaPrintableArea.INCH));
        this.PrinterService = PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Returns true only when the user confirms; returns false on cancel or when the system
     * look-and-feel cannot be loaded. The look-and-feel switch is global for the whole Swing
     * application.
     */
    public boolean showPrinterDialog() {
        try {
            if (!UIManager.getLookAndFeel().isNativeLookAndFeel()) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            PrinterJob printJob = PrinterJob.getPrinterJob();
            // The timer has to start before printDialog, because printDialog blocks until the
            // dialog closes.
            this.changePrintDialogIcon();
            if (printJob.printDialog(this.PrintAttribute) == false) {
                return false;
            }
            // The dialog has already written the user's settings into PrintAttribute; only the
            // chosen service still has to be copied out.
            this.PrinterService = printJob.getPrintService();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            ILog.exception("showPrinterDialog()", ex);
            return false;
        }
        return true;
    }

    /**
     * Requires PrinterService to be set; throws PrintException when the service rejects the job.
     */
    public void printDocument(PrintImages printImages) throws PrintException {

        // The nanoTime suffix gives each job a distinct name within this JVM.
        this.PrintAttribute.add(new JobName("JInetJob-" + System.nanoTime(), Locale.ENGLISH));
        // SERVICE_FORMATTED.PRINTABLE makes the service render the job by calling
        // printImages.print once for each page index.
        SimpleDoc simpleDoc = new SimpleDoc(printImages, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        DocPrintJob docPrintJob = this.PrinterService.createPrintJob();
        docPrintJob.addPrintJobListener(new PrintJobWatcher());
        docPrintJob.print(simpleDoc, this.PrintAttribute);

    }

    /**
     * Returns after logging a warning when the request produces no pages, and prints only if the
     * dialog is confirmed; errors appear in a message box instead of being thrown to the caller.
     */
    public void printerPrint(JWS jws, JInetRequest jrequest, String mode) {
        ILog.info("printerPrint(...)", jrequest.toJSONString());
        try {
            ArrayList<String> printList = this.createRequestProcess(jws, jrequest);
            if (printList.isEmpty()) {
                ILog.warning("printerPrint(...)", "Print content is empty");
                return;
            }
            PrintImages printImages = new PrintImages();
            printImages.setUrlPrintList(printList);

            if (this.showPrinterDialog()) {
                // The bar's maximum is the page count; PrintImages advances it by page index and
                // disposes it when printing ends or an image fails to load.
                ProgressBar theProgressBar = new ProgressBar(new JFrame(), "JInet Print Prepairing Progress", printList.size());
                printImages.setProgress(theProgressBar);
                theProgressBar.setVisible(true);
                this.printDocument(printImages);
            }

        } catch (JInetException | UnsupportedEncodingException | PrintException ex) {
            ILog.exception("printerPrint(...)", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), JInetScannerService.TITLE, JOptionPane.ERROR_MESSAGE);
        }

    }

    public void printerTest() {
        try {
            if (this.showPrinterDialog()) {
                this.PrintAttribute.add(new JobName("JInetJob-" + System.nanoTime(), Locale.ENGLISH));
                SimpleDoc simpleDoc = new SimpleDoc(new TestPrinter(), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
                DocPrintJob docPrintJob = this.PrinterService.createPrintJob();
                docPrintJob.addPrintJobListener(new PrintJobWatcher());
                docPrintJob.print(simpleDoc, this.PrintAttribute);

            }
        } catch (PrintException ex) {
            ILog.exception("printerTest()", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), JInetScannerService.TITLE, JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Builds one URL per page. The base is https when WSPROTOCOL is "wss" and http otherwise,
     * followed by server:port and the request's url property, which must already carry a query
     * string because the extra parameters start with "&".
     */
    private ArrayList<String> createRequestProcess(JWS jws, JInetRequest jrequest) throws JInetException, UnsupportedEncodingException {

        final StringBuilder urlBuilder = jws.WSPROTOCOL.equals("wss")
                ? new StringBuilder("https://") : new StringBuilder("http://");
        urlBuilder.append(jws.WSSERVER).append(":").append(jws.WSPORT);
        urlBuilder.append(jrequest.property("url"));
        String url = urlBuilder.toString();

        HashMap printreq = (HashMap) jrequest.propertyObject("printreq");
        HashMap printPages = (HashMap) jrequest.propertyObject("page");

        // The total must be a boxed Long, or the cast fails.
        long total = (long) printPages.get("total");
        ArrayList<Long> pages = (ArrayList<Long>) printPages.get("pages");

        ArrayList<String> printList = new ArrayList<>();

        long page;
        // With pages null, total 3 yields pages 1, 2 and 3; with pages [4, 7] and total 2 it
        // yields 4 and 7. A non-null list needs at least total entries.
        for (long i = 0; i < total; i++) {
            if (pages == null) {
                page = i + 1;
            } else {
                page = pages.get((int) i);
            }

            // Each page gets its own copy of printreq, so page and ntfm never carry over from one
            // page to the next.
            HashMap printProcess = new HashMap<>();
            Iterator<String> keys = printreq.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                printProcess.put(key, printreq.get(key));
            }

            // These two keys override any keys of the same name copied from printreq.
            printProcess.put("page", page);
            printProcess.put("ntfm", true);
            String jsReq = JInetRequest.createRequest(printProcess).toJSONString();

            StringBuilder urlPrint = new StringBuilder(url);
            urlPrint.append("&reqid=").append(this.makeid());
            // The JSON is URL-encoded as UTF-8 so that its braces, quotes and spaces survive in
            // the query string.
            urlPrint.append("&process=").append(URLEncoder.encode(jsReq, "utf-8"));
            printList.add(urlPrint.toString());
            ILog.devdebug("createRequestProcess(...)", urlPrint.toString());
        }
        return printList;
    }

    /**
     * Draws five characters from AlphaNumeric, each position chosen uniformly by SecureRandom; ids
     * are not checked against each other.
     */
    private String makeid() {
        int len = 5;
        SecureRandom scRandom = new SecureRandom();
        StringBuilder buffer = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            buffer.append(JInetPrintDocument.AlphaNumeric.charAt(scRandom.nextInt(JInetPrintDocument.AlphaNumeric.length())));
        }
        return buffer.toString();
    }

    /**
     * Applied to the print dialog by changePrintDialogIcon; a null value passes null to
     * setIconImage.
     */
    private Image PrintIcon = null;

    public void setPrintIcon(Image PrintIcon) {
        this.PrintIcon = PrintIcon;
    }

    /**
     * Prints one page of fixed text to check that the chosen printer works.
     */
    public class TestPrinter implements Printable {

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

            // Every index after 0 returns NO_SUCH_PAGE, so the job has exactly one page.
            if (pageIndex > 0) {
                return NO_SUCH_PAGE;
            }
            Graphics2D g2d = (Graphics2D) graphics;
            // Moves the origin to the corner of the imageable area; the text positions below are
            // in points, 1/72 inch, measured from there.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            graphics.setFont(new Font("Courier New", Font.BOLD, 17));
            graphics.drawString("JInet Local Service Test Printer", 110, 100);
            graphics.drawString("Title: JInet Local Service", 60, 150);
            graphics.drawString("Version: " + JInetScannerService.VERSION, 60, 200);
            graphics.drawString("Print DateTime: " + new Date().toString(), 60, 250);
            return PAGE_EXISTS;
        }
    }

    /**
     * Records the focus-cycle root at the time of the call, then polls every 10 ms. When a
     * different JDialog becomes the focus root, it treats that dialog as the print dialog, keeps
     * it on top, sets PrintIcon on it and stops. It gives up after 100 ticks, about one second.
     */
    public void changePrintDialogIcon() {
        int delay = 10; //milliseconds 
        int maxCount = 100;

        final Container callerRoot = FocusManager.getCurrentManager().getCurrentFocusCycleRoot();

        final Timer timer = new Timer(delay, null);
        timer.addActionListener(new ActionListener() {
            // Counts ticks that pass without a new dialog.
            private int n = 0;

            @Override
            public void actionPerformed(ActionEvent e) {
                Container currentRoot = FocusManager.getCurrentManager().getCurrentFocusCycleRoot();

                if (callerRoot != currentRoot && currentRoot instanceof JDialog) {
                    JDialog serviceDialog = (JDialog) currentRoot;
                    serviceDialog.setAlwaysOnTop(true);
                    serviceDialog.setIconImage(PrintIcon);
                    timer.stop();
                } else if (++n >= maxCount) {
                    timer.stop();
                }
            }

        });
        timer.start();
    }

}
