/*
 * Callback interfaces the app implements, one taking each received message and one returning
 * name-to-path maps for a log upload, plus a static slot holding the upload listener.
 */
package com.im.imcore;

import com.im.imlogic.IMMsg;

import java.util.Map;

public final class IMBridger {
    public interface IMReceiveMessageListener {
        int onIMReceiveMessageHandler(String owner, IMMsg msg, int waitSize, int packetSize, int waitLength, int bufferSize);
    }

    public interface IMUploadLogFilterListener {
        Map<String, String> onIMUploadLogFilterFile(String appArgs);

        Map<String, String> onIMUploadLogFilterDirectory(String appArgs);
    }

    public static IMUploadLogFilterListener mUploadLogFilterListener = null;
}
