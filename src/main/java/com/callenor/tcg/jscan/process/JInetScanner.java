/*
 * Drives TWAIN scanners through the Morena library and hands each captured page, or a file from
 * disk, to the ServiceInterface owner for upload. The chosen source is kept as its display name in
 * SourceSelect and saved to the Keys properties. It is picked either in TWAIN's own dialog or in a
 * Swing list frame that is built once and reused. scannerScan turns the request into an upload
 * descriptor, finds the source, applies "scprops" capabilities by reflection, then acquires,
 * encodes and sends pages until the source has no more. Each public method that touches TWAIN or
 * uploads closes the TwainManager in a finally block.
 */
package com.callenor.tcg.jscan.process;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.callenor.tcg.jscan.JInetDMJFrame;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.Keys;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.util.JInetUtility;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.activation.MimetypesFileTypeMap;
import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;

import org.json.simple.JSONArray;

import scc.tcg.eas.log.InetLogger;

public class JInetScanner
{
    /**
     * Logger tagged with this class name; each method passes its own name as the first argument.
     */
    private InetLogger ILog = InetLogger.create("JInetScanner");
    /**
     * Set once by the constructor; receives every encoded page or file along with its upload
     * descriptor.
     */
    private ServiceInterface ServiceOwner;
    /**
     * Display name of the chosen source, matched against TwainSource.toString(). While it is null,
     * scannerTest and scannerScan open the selection frame instead of scanning.
     */
    private String SourceSelect;
    /**
     * Selection frame, created lazily on the event thread and reused on later calls.
     */
    private JInetDMJFrame JScannerDM;
    
    public JInetScanner(ServiceInterface owner)
    {
        ServiceOwner = owner;
    }
    
    public void setSourceSelect(String sourceSelect)
    {
        ILog.devdebug("setSourceSelect(...)", sourceSelect);
        SourceSelect = sourceSelect;
        // The choice is written into the shared properties and stored at once, so other readers of
        // Keys.Properties see it.
        Keys.propSetScannerSrc(SourceSelect);
        JInetUtility.propertiesStore(Keys.Properties);
    }
        
    public void scannerSourceSelect()
    {
        try
        {
            // Shows the TWAIN driver's own selection dialog. A null result leaves the current
            // selection unchanged.
            TwainSource source = TwainManager.selectSource(null, null);
            if (source != null)
                setSourceSelect(source.toString()); 
        }
        finally
        {
            // Closes the manager whether a source was picked, cancelled or an exception escaped.
            scannerClose();
        }
    }

    /**
     * Compares every listed source's name with SourceSelect. There is no early exit, so if names
     * repeat, the last match is returned. Returns null when nothing matches.
     */
    private TwainSource scannerFindByName() throws TwainException
    {
        TwainSource source = null;
        TwainSource[] tss = TwainManager.listSources();
        for (TwainSource ts : tss)
        {
            if (ts.toString().equals(SourceSelect))
                source = ts;
        }
        return source;
    }
    
    public void scannerSourceSelect2()
    {
        // Stays null if listSources throws, which makes the frame show an empty list rather than
        // fail.
        String scannerSources[] = null;
        int i = 0;

        try
        {
            TwainSource[] tss = TwainManager.listSources();
            scannerSources = new String[tss.length];
            for (TwainSource ts : tss)
            {
                scannerSources[i] = ts.toString();
                i++;
            }
        }
        catch (TwainException ex)
        {
            ILog.error("scannerSourceSelect2()", ex.getMessage());
        }
        finally
        {
            // The manager is closed before the frame appears, because the list only needs the
            // names.
            scannerClose();
        }
  
        // An effectively final copy is needed because the anonymous list models and the lambda
        // capture it.
        String[] sourceList = (scannerSources == null) ? new String[0] : scannerSources;
        
        // If the frame already exists, its model is swapped for the fresh list, so sources plugged
        // in since the last call appear.
        if (JScannerDM != null)
        {
            JScannerDM.getListSource().setModel(new AbstractListModel()
            {
                @Override
                public int getSize()
                {
                    return sourceList.length;
                }

                @Override
                public Object getElementAt(int i)
                {
                    return sourceList[i];
                }
            });

            if (SourceSelect != null)
                JScannerDM.selectSource(SourceSelect);
                
            JScannerDM.setVisible(true);
        }
        else
        {
           // The first use builds the frame on the event dispatch thread. Inside the lambda, this
           // is the enclosing JInetScanner, which is handed to the frame as its owner.
           EventQueue.invokeLater(()->
            {
                Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

                JScannerDM = new JInetDMJFrame();
                JScannerDM.setSourceOwner(this);
                JScannerDM.setIconImage(JInetUtility.createImage("images/scanner.gif", "JInet Local Service"));
                // Centres the frame. For example, a 1920-pixel-wide screen and a 400-pixel frame
                // give x = (1920 - 400) / 2 = 760.
                int x = (int) ((dimension.getWidth() - JScannerDM.getWidth()) / 2);
                int y = (int) ((dimension.getHeight() - JScannerDM.getHeight()) / 2);
                JScannerDM.setLocation(x, y);

                JScannerDM.setTitle("Select Source");

                JScannerDM.getListSource().setModel(new AbstractListModel()
                {
                    @Override
                    public int getSize()
                    {
                        return sourceList.length;
                    }

                    @Override
                    public Object getElementAt(int i)
                    {
                        return sourceList[i];
                    }
                });

            if (SourceSelect != null)
                JScannerDM.selectSource(SourceSelect);

            JScannerDM.setVisible(true);
            });
        }
    }
    
    public void scannerTest()
    {
        // Declared outside the try so the closing dialog can read it. It stays 0, and so reports
        // failure, when acquisition never happens or throws before finishing.
        int status = 0;
        
        try
        {
            // With no source chosen, the method shows the chooser and returns. The finally block
            // still closes the manager, but no result dialog is shown.
            if (SourceSelect == null)
            {
               scannerSourceSelect2();
               return;
            }

            TwainSource source = scannerFindByName();
            if (source == null)
            {
               JOptionPane.showMessageDialog(null, "Scanner source not select.", "JInet Local Service", JOptionPane.ERROR_MESSAGE);
               return;
            }
            
            // A test needs a single page only.
            source.setTransferCount(1);
            
            MorenaImage image = new MorenaImage(source);
            status = image.getStatus();
            // The JPEG is written to a nanoTime-named file under the temp directory and deleted in
            // the finally block. This only exercises the encoder; nothing is kept.
            if (status == ImageConsumer.STATICIMAGEDONE)
            {
                String tempPath = System.getProperty("java.io.tmpdir") + "inet" + File.separator + "temp";
                File file = new File(tempPath);
                if (!file.exists())
                    file.mkdirs();

                file = new File(tempPath + File.separator + System.nanoTime() + ".jpg");
                try (FileOutputStream fileout = new FileOutputStream(file))
                {
                    Image jImage = Toolkit.getDefaultToolkit().createImage(image);
                    JInetUtility.imageToJpegGray(jImage, fileout);
                }
                finally
                {
                    if (file.exists())
                        file.delete();
                }
            }
        }
        catch (TwainException | IOException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "JInet Local Service", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            scannerClose();
        }     
        // The result message depends solely on whether the acquired image reached STATICIMAGEDONE.
        if (status == ImageConsumer.STATICIMAGEDONE)
            JOptionPane.showMessageDialog(null, "Scanner connect success and already.", "JInet Local Service", JOptionPane.INFORMATION_MESSAGE);
        else
            JOptionPane.showMessageDialog(null, "Scanner connect fail and not already.", "JInet Local Service", JOptionPane.ERROR_MESSAGE);
    }
    
    public void scannerScan(JWS jws, JInetRequest jrequest, String mode)
    {
        // Page counter starting at 1, used in file names. For example, the second page of a scan
        // whose prefix is abc becomes abc_2.jpg or abc_2.tif.
        int count = 0;
        
        try
        {
            // The descriptor is built once and sent with every page of this scan. The random
            // prefix below gives all of the scan's pages a common name stem.
            String process = scannerResponseRequest(jrequest, mode);
            String name = JInetUtility.randomString();
            
            if (SourceSelect == null)
            {
               scannerSourceSelect2();
               return;
            }

            TwainSource source = scannerFindByName();
            if (source == null)
            {
               JOptionPane.showMessageDialog(null, "Scanner source not found.", "JInet Local Service", JOptionPane.ERROR_MESSAGE);
               return;
            }
            
            // A capability failure aborts before any page is acquired. The finally block still
            // closes the manager.
            if (!scannerSetProperties(source, jrequest))
            {
                JOptionPane.showMessageDialog(null, "Set scan capabilities fail", "JInet Local Service", JOptionPane.ERROR_MESSAGE);
                return;
            }
           
            // Acquires at least once, then repeats while the source reports more images. A page
            // that does not reach STATICIMAGEDONE ends the loop without being sent.
            do
            {
                count = count + 1;
                // A fresh buffer per page, so each upload carries only its own bytes.
                ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
                MorenaImage image = new MorenaImage(source);
                if (image.getStatus() != ImageConsumer.STATICIMAGEDONE)
                    break;

                Image jImage = Toolkit.getDefaultToolkit().createImage(image);

                String filename;
                String contentType;
                // The encoder is chosen by bit depth. 1-bit images become Group 4 TIFF, 8-bit
                // images become grayscale JPEG, and any other depth, such as 24, becomes colour
                // JPEG.
                switch (image.getPixelSize())
                {
                    case 1:
                        JInetUtility.imageToTiffGroup4(jImage, bufferOut);
                        filename = name + "_" + count + ".tif";
                        contentType = "image/tiff";
                        break;
                    case 8:
                        JInetUtility.imageToJpegGray(jImage, bufferOut);
                        filename = name + "_" + count + ".jpg";
                        contentType = "image/jpeg";
                        break;
                    default:
                        JInetUtility.imageToJpeg(jImage, bufferOut);
                        filename = name + "_" + count + ".jpg";
                        contentType = "image/jpeg";
                        break;
                }
                    
                ILog.devdebug("scannerScan(...)", "Send image " + bufferOut.size() + " bytes");
                // Each page is sent as soon as it is encoded. If a send throws, the remaining
                // pages are not acquired and the catch shows the error.
                ServiceOwner.sendImage(jws, bufferOut.toByteArray(), filename, contentType, process);
            }
            while (source.hasMoreImages());
        }
        catch (TwainException | JInetException | IOException ex)
        {
            ILog.exception("scannerScan(...)", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "JInet Local Service", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            scannerClose();
        }
    }
    
    /**
     * Reads the whole file into memory in 1024-byte chunks, then sends it with the same kind of
     * descriptor that scannerScan uses.
     */
    public void fileUpload(JWS jws, JInetRequest jrequest, File file, String mode)
    {
        byte[] b = new byte[1024];
        int n;
        
        try
        {
            String process = scannerResponseRequest(jrequest, mode);
            
            ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            try (FileInputStream fileInput = new FileInputStream(file))
            {
               while ((n = fileInput.read(b, 0, 1024)) != -1)
                  bufferOut.write(b, 0, n);
               bufferOut.flush();
            }
            MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
            // The MIME type is looked up from the lower-cased file name, so upper-case extensions
            // still match. Unknown extensions get javax.activation's default,
            // application/octet-stream.
            String contentType = fileTypeMap.getContentType(file.getName().toLowerCase());
            ILog.devdebug("scannerScan(...)", "Send image " + bufferOut.size() + " bytes");
            ServiceOwner.sendImage(jws, bufferOut.toByteArray(), file.getName(), contentType, process);
        }
        catch (JInetException | IOException ex)
        {
            ILog.exception("scannerScan(...)", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "JInet Local Service", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            scannerClose();
        }    
    }
    
    /**
     * Builds the descriptor from an explicit wcid and page instead of reading them from a request.
     * The result has the same shape as scannerResponseRequest's.
     */
    public void fileUpload(JWS jws, String wcid, int page, File file, String mode)
    {
        int n;
        byte[] b = new byte[1024];
        
        try
        {
            JInetRequest request = JInetRequest.createRequest("upload", mode);
            request.addProperty("page", page);
            request.addProperty("wcid", wcid);
            String process = request.toJSONString();
        
            ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            try (FileInputStream fileInput = new FileInputStream(file))
            {
               while ((n = fileInput.read(b, 0, 1024)) != -1)
                  bufferOut.write(b, 0, n);
               bufferOut.flush();
            }
            MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
            String contentType = fileTypeMap.getContentType(file.getName().toLowerCase());
            ILog.devdebug("scannerScan(...)", "Send image " + bufferOut.size() + " bytes");
            ServiceOwner.sendImage(jws, bufferOut.toByteArray(), file.getName(), contentType, process);
        }
        catch (JInetException | IOException ex)
        {
            ILog.exception("scannerScan(...)", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "JInet Local Service", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            scannerClose();
        }    
    }
   
    // Calls the source's "set" + key method for each entry of the first "scprops" object
    private boolean scannerSetProperties(TwainSource source, JInetRequest jrequest)
    {
        try
        {
            // Only the first element of the "scprops" array is used. An absent or empty array
            // counts as success and sets nothing.
            JSONArray propList = (JSONArray) jrequest.propertyObject("scprops");
            if ((propList == null) || (propList.size() == 0))
                return true;
            
            HashMap<String, Object> scprops = (HashMap) propList.get(0);
            if (scprops == null)
                return true;
            
            Iterator<String> keys = scprops.keySet().iterator();
            while (keys.hasNext())
            {
                // Value types not handled below leave this empty, so indexing paramType[0] for the
                // log throws and the method returns false.
                Class<?>[] paramType = { };
                Object[] paramValue;
                
                String key = keys.next();
                Object value = scprops.get(key);
                paramValue = new Object[] {value};

                if (value instanceof String)
                    paramType = new Class<?>[]{String.class};
                else if (value instanceof Long)
                {
                    // Integer JSON values arrive as Long. They are narrowed to int because the
                    // setters are looked up with int parameters. A value outside the int range
                    // makes toIntExact throw, so the method returns false.
                    paramType = new Class<?>[]{int.class};
                    paramValue = new Object[] {Math.toIntExact((Long)value)};
                }
                else if (value instanceof Integer)
                    paramType = new Class<?>[]{int.class};
                else if (value instanceof Double)
                    paramType = new Class<?>[]{double.class};
                else if (value instanceof Boolean)
                    paramType = new Class<?>[]{boolean.class};
                else if (value instanceof ArrayList)
                {
                    // A list value maps to a multi-argument setter. Each element supplies one
                    // argument, and its type is chosen by the same rules as single values.
                    ArrayList paramTypes = (ArrayList) value;
                    int size = paramTypes.size();
                    paramType = new Class<?>[size];
                    paramValue = new Object[size];
                    for (int i = 0; i < size; i++)
                    {
                        Object vType = paramTypes.get(i);
                        paramValue[i] = vType;
                        if (vType instanceof Integer)
                            paramType[i] = int.class;
                        else if (vType instanceof Long)
                        {
                            paramType[i] = int.class;
                            paramValue[i] = Math.toIntExact((Long)vType);
                        }
                        else if (vType instanceof Double)
                            paramType[i] = double.class;
                        else if (vType instanceof String)
                            paramType[i] = String.class;
                    }
                }
 
                // The key is used as is. For example, key Resolution with value 300 calls
                // source.setResolution(int 300). getMethod finds public methods only, and a
                // missing one throws and returns false. Keys applied before a failure stay
                // applied.
                String methodName = "set" + key;
                ILog.devdebug("scannerSetProperties", methodName + "(" + paramType[0] + "): " + paramValue[0]);
                Method method = source.getClass().getMethod(methodName, paramType);
                method.invoke(source, paramValue);
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any failure stops processing the remaining keys. The caller then reports "Set scan
            // capabilities fail".
            ILog.error("scannerSetProperties", ex.getMessage());
            ex.printStackTrace(System.out);
            return false;
        }
    }
    
    @SuppressWarnings("unchecked")
    private String scannerResponseRequest(JInetRequest wcRequest, String mode) throws IOException, JInetException
    {
        // Builds an "upload" request in the given mode, copying page (default 0) and wcid (default
        // empty) from the incoming request, and returns it as JSON text.
        JInetRequest request = JInetRequest.createRequest("upload", mode);
        request.addProperty("page", wcRequest.propertyInt("page", 0));
        request.addProperty("wcid", wcRequest.property("wcid", ""));
        return request.toJSONString();
    }
    
    private void scannerClose()
    {
        // TWAIN errors on close are shown in a dialog, not thrown, so the callers' finally blocks
        // complete normally.
        ILog.devdebug("scannerClose()", null);
        try
        {
            TwainManager.close();
        }
        catch (TwainException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "JInet Local Service", JOptionPane.ERROR_MESSAGE);        
        }        
    }
}
