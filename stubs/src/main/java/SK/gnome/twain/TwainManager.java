/*
 * Stand-in for SK.gnome.twain.TwainManager of the TWAIN scanner library (and the scanner behind it),
 * which is not served. It feeds page image files from folders instead of a device:
 * the folder named by the system property jinet.scanner.folder (default: stubs/scanner, relative to
 * the working folder) holds one sub-folder per source; each sub-folder's image files are its pages,
 * taken in name order. close() ends the session: the next session feeds from the first page again.
 */
package SK.gnome.twain;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TwainManager {

    private static final String FOLDER_PROPERTY = "jinet.scanner.folder";
    private static final String DEFAULT_FOLDER = "stubs/scanner";

    // one source object per sub-folder, so that capability values set on it stay readable
    private static final HashMap<String, TwainSource> Sources = new HashMap<>();

    private TwainManager() {
    }

    public static synchronized TwainSource[] listSources() throws TwainException {
        File folder = new File(System.getProperty(FOLDER_PROPERTY, DEFAULT_FOLDER));
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new TwainException("Scanner folder not found: " + folder.getAbsolutePath());
        }
        Arrays.sort(dirs);
        List<TwainSource> list = new ArrayList<>();
        for (File dir : dirs) {
            list.add(Sources.computeIfAbsent(dir.getAbsolutePath(), key -> new TwainSource(dir)));
        }
        return list.toArray(new TwainSource[0]);
    }

    public static TwainSource selectSource(Component parent, String title) {
        try {
            TwainSource[] sources = listSources();
            return (sources.length == 0) ? null : sources[0];
        } catch (TwainException ex) {
            return null;
        }
    }

    public static synchronized void close() throws TwainException {
        for (TwainSource source : Sources.values()) {
            source.endSession();
        }
    }
}
