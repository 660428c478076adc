/*
 * Stand-in for SK.gnome.twain.TwainSource of the TWAIN scanner library, which is not served.
 * One source is one sub-folder of the scanner folder (see TwainManager); its pages are the files in it,
 * in name order. The capability setters that scan requests apply ("set" + key of scprops) store the
 * value, which the getters read back; the values stay on the source across sessions.
 */
package SK.gnome.twain;

import java.io.File;
import java.util.Arrays;

public class TwainSource {

    private final File Folder;
    private int NextPage;
    private int Taken;
    private int TransferCount = -1;

    private double Resolution;
    private int PixelType;
    private boolean DuplexEnabled;
    private boolean FeederEnabled;

    TwainSource(File folder) {
        Folder = folder;
    }

    @Override
    public String toString() {
        return Folder.getName();
    }

    public void setTransferCount(int count) {
        TransferCount = count;
    }

    public boolean hasMoreImages() {
        return NextPage < pages().length && (TransferCount < 0 || Taken < TransferCount);
    }

    public void setResolution(int dpi) {
        Resolution = dpi;
    }

    public void setResolution(double dpi) {
        Resolution = dpi;
    }

    public double getResolution() {
        return Resolution;
    }

    public void setPixelType(int pixelType) {
        PixelType = pixelType;
    }

    public int getPixelType() {
        return PixelType;
    }

    public void setDuplexEnabled(boolean enabled) {
        DuplexEnabled = enabled;
    }

    public boolean isDuplexEnabled() {
        return DuplexEnabled;
    }

    public void setFeederEnabled(boolean enabled) {
        FeederEnabled = enabled;
    }

    public boolean isFeederEnabled() {
        return FeederEnabled;
    }

    // The next page file of this session, or null when none is left (used by MorenaImage)
    public synchronized File takePage() {
        if (!hasMoreImages()) {
            return null;
        }
        Taken++;
        return pages()[NextPage++];
    }

    synchronized void endSession() {
        NextPage = 0;
        Taken = 0;
        TransferCount = -1;
    }

    private File[] pages() {
        File[] files = Folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
