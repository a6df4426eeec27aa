/*
 * Holds a lazily created shared helper that zips the SDK log with app-chosen files and
 * directories, POSTs the archive to a url, and keeps the latest record-connection config. The
 * whole zip is built in memory before any connection opens, and every outcome is written to the
 * SDK log.
 */
package com.im.imlogic;

import com.im.imcore.IMCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class IMBaseHelper {
    /**
     * Each save replaces the whole map rather than editing it, so readers of this volatile field
     * always see one complete map. The field is null until the first save.
     */
    public volatile Map<String, Object> mRecordConnectConfig = null;

    public static volatile IMBaseHelper _singleton = null;

    /**
     * Double-checked locking; the volatile field lets the unlocked first check see a fully built
     * instance.
     */
    public static IMBaseHelper getInstance() {
        if (null == _singleton) {
            synchronized (IMBaseHelper.class) {
                if (null == _singleton) {
                    _singleton = new IMBaseHelper();
                }
            }
        }
        return _singleton;
    }

    private static void zipFile(ZipOutputStream zip, String name, File file) throws IOException {
        // Missing paths and subdirectories are skipped without error, so a directory contributes
        // only its top-level plain files.
        if (!file.isFile()) {
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    // zips the SDK log with the app's files and directories and POSTs it to args' url
    public int uploadUserLogByParams(Map<String, String> args, Map<String, String> directoryMaps, Map<String, String> fileMaps) {
        // Returns 0 on a 200 answer and -1 on any other status. Returns -2 on any IOException,
        // including a malformed url or a duplicate entry name in the zip.
        String url = args.get("url");
        int ret = 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // Entry order is the SDK log as imsdk.log, then file entries under their map keys,
                // then each directory's files as key/filename. For example, key dir with file
                // a.txt gives dir/a.txt.
                zipFile(zip, "imsdk.log", IMCore.mLogFile);
                if (null != fileMaps) {
                    for (Map.Entry<String, String> entry : fileMaps.entrySet()) {
                        zipFile(zip, entry.getKey(), new File(entry.getValue()));
                    }
                }
                if (null != directoryMaps) {
                    for (Map.Entry<String, String> entry : directoryMaps.entrySet()) {
                        File[] files = new File(entry.getValue()).listFiles();
                        if (null != files) {
                            for (File file : files) {
                                zipFile(zip, entry.getKey() + "/" + file.getName(), file);
                            }
                        }
                    }
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes.toByteArray());
            }
            if (200 != connection.getResponseCode()) {
                ret = -1;
            }
            connection.disconnect();
        } catch (IOException e) {
            ret = -2;
        }

        IMCore.writeLogContent(true, "IM_UPLOAD_USER_LOG(" + url + ") RET(" + ret + ")");
        return ret;
    }

    public Map<String, Object> getRecordConnectConfig() {
        return mRecordConnectConfig;
    }

    public void saveRecordConnectConfig(Map<String, Object> config, int second) {
        // Copies the map so later caller changes don't reach the stored one. rTime is then set to
        // second, overwriting any rTime already in config.
        Map<String, Object> saved = (null == config) ? new HashMap<>() : new HashMap<>(config);
        saved.put("rTime", second);
        mRecordConnectConfig = saved;
    }
}
