/*
 * Appends timestamped lines to one shared log file and can also echo them to standard output.
 */
package com.im.imcore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class IMCore {
    // the SDK log; on Android the app points it at its cache dir
    public static File mLogFile = new File(System.getProperty("java.io.tmpdir"), "imsdk.log");

    /**
     * Lines from concurrent callers of this method don't interleave because it is synchronized.
     * The file is reopened in append mode on each call, and an IOException is printed rather than
     * thrown, so a write failure doesn't reach the caller.
     */
    public static synchronized void writeLogContent(boolean print, String content) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + content;
        if (print) {
            System.out.println(line);
        }
        try (FileWriter writer = new FileWriter(mLogFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
