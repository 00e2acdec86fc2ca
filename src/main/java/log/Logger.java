/*
 * Writes tagged messages to logcat and, when logDir is set, appends them with a timestamp to one
 * of two files that alternate at a size limit. Each tag carries the caller's file name and line,
 * found by walking the stack.
 */
package log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static String tag = "AWLogger";
    private static String logDir;
    private static int level = Log.VERBOSE;
    /**
     * Size limit per file in megabytes: 2 gives 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static int maxSizeMb = 2;
    /**
     * Selects the file: false writes to logDir itself, true writes to logDir + "_1".
     */
    private static boolean useBackup = false;

    public static void info(String message) {
        log(tag + "|" + getCallerLocation(), message);
    }

    /**
     * Routes through error(), so these messages go out at error priority through Log.e.
     */
    public static void debug(String message) {
        error(tag + "|" + getCallerLocation(), message);
    }

    private static void log(String ptag, String message) {
        // With level at its initial VERBOSE, which is below DEBUG, this passes without consulting
        // isLoggable.
        if (level <= Log.DEBUG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(ptag, "----- " + message + " -----");
            writeToFile(ptag + "\t" + message);
        }
    }


    private static void error(String ptag, String message) {
        if (level <= Log.ERROR || Log.isLoggable(tag, Log.DEBUG)) {
            Log.e(ptag, "----- " + message + " -----");
            writeToFile(ptag + "\t" + message);
        }
    }


    private static void writeToFile(String message) {
        if (logDir == null)
            return;
        // Only the current file's size is checked; once it reaches the limit, the other file is
        // opened empty and becomes the target.
        final File f = new File(logDir + ((useBackup) ? "_1" : ""));
        // switch to the other file and empty it once the current one is full
        if (f.length() >= (maxSizeMb * 1024 * 1024)) {
            useBackup = !useBackup;
            try {
                // Opening a PrintWriter on the path truncates that file to zero length.
                PrintWriter pw = new PrintWriter(logDir + ((useBackup) ? "_1" : ""));
                pw.print("");
                pw.close();
            } catch (FileNotFoundException e) {
            }
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logDir + ((useBackup) ? "_1" : ""), true));
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.append(ts + "\t" + message + "\n");
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * The caller sits two frames above this method's own, past info()/debug(), however many
     * stack-fetching frames the runtime puts below it. Calling this from anywhere else shifts it.
     */
    private static String getCallerLocation() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int own = 0;
        while (!elements[own].getMethodName().equals("getCallerLocation")) {
            own++;
        }
        String fileName = elements[own + 2].getFileName();
        int line = elements[own + 2].getLineNumber();
        return String.format("%30s:%5s", fileName, line);
    }
}
