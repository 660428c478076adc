/*
 * Stand-in for the maker's logging library scc.tcg.eas.log.InetLogger, which is not served.
 * A small working replacement with the members the project calls: lines at or above
 * CurrentLevel go to the console and to a dated file (PrefixName-yyyyMMdd.log) in the atPath folder;
 * files older than LogTimeOut ms are deleted when the folder is set.
 */
package scc.tcg.eas.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each logger instance only carries its name; level, prefix, folder and error stream are static
 * and shared, so log reads them at each call: WARNING and ERROR go to LogErr, lower levels to
 * System.out, and the file write is synchronized on the class and skipped until atPath sets a
 * folder.
 */
public class InetLogger {

    public enum Level { DEVDEBUG, DEBUG, INFO, WARNING, ERROR }

    public static Level CurrentLevel = Level.INFO;
    public static String PrefixName = "inet";
    public static long LogTimeOut = 0;
    public static PrintStream LogErr = System.err;
    private static File LogFolder;

    private final String Name;

    private InetLogger(String name) {
        this.Name = name;
    }

    public static InetLogger create(String name) {
        return new InetLogger(name);
    }

    public static InetLogger create(String name, String id) {
        return new InetLogger(name + "[" + id + "]");
    }

    public static synchronized void atPath(String folder) {
        LogFolder = new File(folder);
        LogFolder.mkdirs();
        File[] files = LogFolder.listFiles();
        if (LogTimeOut > 0 && files != null) {
            long oldest = System.currentTimeMillis() - LogTimeOut;
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(PrefixName) && f.lastModified() < oldest) {
                    f.delete();
                }
            }
        }
    }

    public void devdebug(String method, String text) { log(Level.DEVDEBUG, method, text); }

    public void debug(String method, String text) { log(Level.DEBUG, method, text); }

    public void info(String method, String text) { log(Level.INFO, method, text); }

    public void warning(String method, String text) { log(Level.WARNING, method, text); }

    public void error(String method, String text) { log(Level.ERROR, method, text); }

    public void exception(String method, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        log(Level.ERROR, method, trace.toString());
    }

    private void log(Level level, String method, String text) {
        if (level.ordinal() < CurrentLevel.ordinal()) {
            return;
        }
        Date now = new Date();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now)
                + " " + level + " " + Name + "." + method + ": " + text;
        (level.ordinal() >= Level.WARNING.ordinal() ? LogErr : System.out).println(line);
        synchronized (InetLogger.class) {
            if (LogFolder == null) {
                return;
            }
            File file = new File(LogFolder, PrefixName + "-" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log");
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line + System.lineSeparator());
            } catch (IOException ex) {
                LogErr.println("InetLogger: " + ex.getMessage());
            }
        }
    }
}
