/*
 * Runs a sample app against the SDK. It registers itself as the upload-filter listener, turns on
 * all three config flags, starts the dispatcher, logs in alice, and queues four messages: private,
 * group, a system record-connection extend, and a system log upload to the url in args[0]. It then
 * waits for the queue to empty, stops the dispatcher, and prints each conversation's size and the
 * record-connection config.
 */
package com.im.example;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMConfig;
import com.im.imlogic.LVIMSDK;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// The library's start: does the app's part. Run: see README (its one argument is the log upload's url).
public class IMExample implements IMBridger.IMReceiveMessageListener, IMBridger.IMUploadLogFilterListener {
    /**
     * Must be set before either upload-filter callback runs; it holds the app.log that main
     * creates.
     */
    public File mAppDir = null;

    @Override
    public int onIMReceiveMessageHandler(String owner, IMMsg msg, int waitSize, int packetSize, int waitLength, int bufferSize) {
        System.out.println("RECEIVED(" + owner + ") CMD(" + msg.cmdType + "," + msg.subType + ") " + msg.getMsgContent());
        return 0;
    }

    @Override
    public Map<String, String> onIMUploadLogFilterFile(String appArgs) {
        // With appArgs "today", this adds an entry named today.log carrying app.log's contents.
        return Collections.singletonMap(appArgs + ".log", new File(mAppDir, "app.log").getPath());
    }

    @Override
    public Map<String, String> onIMUploadLogFilterDirectory(String appArgs) {
        // Every plain file in the app directory is added as app/<name>, so app.log is uploaded a
        // second time as app/app.log.
        return Collections.singletonMap("app", mAppDir.getPath());
    }

    /**
     * Sets only the fields the dispatch path reads; the rest keep their defaults of 0 or null.
     */
    public static IMMsg message(int cmdType, int subType, long smsgid, String fromId, String toId, String content) {
        IMMsg msg = new IMMsg();
        msg.cmdType = cmdType;
        msg.subType = subType;
        msg.smsgid = smsgid;
        msg.fromId = fromId;
        msg.toId = toId;
        msg.msgContent = content;
        return msg;
    }

    public static void main(String[] args) throws Exception {
        IMExample app = new IMExample();
        app.mAppDir = Files.createTempDirectory("imapp").toFile();
        Files.write(new File(app.mAppDir, "app.log").toPath(), "app started\n".getBytes());
        IMBridger.mUploadLogFilterListener = app;
        LVIMConfig config = LVIMSDK.sharedInstance().getConfig();
        config.mIsPrivateEnabled = true;
        config.mIsGroupEnabled = true;
        config.mIsRecordConnectionEnabled = true;

        IMMessageDispatcher dispatcher = IMMessageDispatcher.getInstance();
        dispatcher.start();
        dispatcher.onUserLogin("alice");
        dispatcher.dispatchReceiveMessage(message(3, 0, 1, "bob", "alice", "hello alice"), 0, 0, 0, app);
        dispatcher.dispatchReceiveMessage(message(2, 0, 2, "bob", "team", "hello team"), 0, 0, 0, app);
        dispatcher.dispatchReceiveMessage(message(4, 102, 3, "server", "alice", "{\"extend\": \"30\"}"), 0, 0, 0, app);
        String upload = new JSONObject().put("url", args[0]).put("appArgs", "today").toString();
        dispatcher.dispatchReceiveMessage(message(4, 100, 4, "server", "alice", upload), 0, 0, 0, app);
        // Polls every 100 ms until the dispatcher reports an empty queue, then stops it.
        while (dispatcher.size() > 0) {
            Thread.sleep(100);
        }
        dispatcher.stop(5000);

        for (Map.Entry<String, List<IMMsg>> entry : LVIMSDK.sharedInstance().getConversationManager().mConversations.entrySet()) {
            System.out.println("CONVERSATION " + entry.getKey() + ": " + entry.getValue().size() + " message(s)");
        }
        System.out.println("RECORD CONNECT CONFIG " + IMBaseHelper.getInstance().getRecordConnectConfig());
    }
}
