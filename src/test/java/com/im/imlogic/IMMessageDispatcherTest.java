/*
 * Checks the message dispatcher through its public calls. It covers direct handling before start
 * and queued handling on a worker thread after start, filtering by logged-in user, received-state
 * bookkeeping, conversations under the config flags, system subtypes, log upload and
 * record-connection extension. setUp clears every singleton and static store so each test starts
 * fresh.
 */
package com.im.imlogic;

import static com.im.example.IMExample.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class IMMessageDispatcherTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Synchronized because queued messages are added on the worker thread while the test thread
     * reads.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private int mAnswer = 0;
    /**
     * Records owner, content and handling thread. Its return value, mAnswer, decides whether
     * private and group states are kept (0) or dropped (1).
     */
    private final IMBridger.IMReceiveMessageListener mListener = (owner, msg, waitSize, packetSize, waitLength, bufferSize) -> {
        mReceived.add(owner + ":" + msg.getMsgContent() + ":" + Thread.currentThread().getName());
        return mAnswer;
    };
    private IMMessageDispatcher mDispatcher;

    @Before
    public void setUp() throws Exception {
        IMMessageDispatcher._singleton = null;
        LVIMSDK._singleton = null;
        IMBaseHelper._singleton = null;
        IMDB.mReceiveStates.clear();
        IMBridger.mUploadLogFilterListener = null;
        // Each test gets a fresh log file, so log() sees only that test's lines.
        IMCore.mLogFile = mFolder.newFile("imsdk.log");
        mDispatcher = IMMessageDispatcher.getInstance();
        mDispatcher.onUserLogin("alice");
    }

    private void dispatch(int cmdType, int subType, String content) {
        // Every helper message has smsgid 7 and goes from bob to team, so state keys are
        // "<cmdType>:7" and conversations key on bob or team.
        assertEquals(0, mDispatcher.dispatchReceiveMessage(message(cmdType, subType, 7, "bob", "team", content), 0, 0, 0, mListener));
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(IMCore.mLogFile.toPath()));
    }

    private void awaitReceived(int count) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts the exact count.
        for (int i = 0; (i < 100) && (mReceived.size() < count); i++) {
            Thread.sleep(50);
        }
        assertEquals(count, mReceived.size());
    }

    @Test
    public void queuedDispatchRunsOnWorkerInOrderAndRestarts() throws Exception {
        // Once started, messages are handled in arrival order on the thread named
        // IM_DISPATCH_THREAD.
        assertEquals(0, mDispatcher.start());
        assertTrue(mDispatcher.isStarting() || mDispatcher.isStarted());
        dispatch(1, 0, "a");
        dispatch(5, 0, "b");
        dispatch(1, 0, "c");
        awaitReceived(3);
        assertEquals(List.of("alice:a:IM_DISPATCH_THREAD", "alice:b:IM_DISPATCH_THREAD", "alice:c:IM_DISPATCH_THREAD"), mReceived);

        // stop returns 0 and the dispatcher can start again; alice is logged in anew before the
        // next dispatch.
        assertEquals(0, mDispatcher.stop(2000));
        assertFalse(mDispatcher.isStarted());
        assertEquals(0, mDispatcher.start());
        mDispatcher.onUserLogin("alice");
        dispatch(1, 0, "d");
        awaitReceived(4);
        assertEquals("alice:d:IM_DISPATCH_THREAD", mReceived.get(3));
        assertEquals(0, mDispatcher.stop(2000));
    }

    @Test
    public void notStartedDispatchesAtOnceAndRejectsNulls() {
        // Before start, a message is handled at once on the calling thread. A null message returns
        // -1 and a null listener returns -2.
        dispatch(1, 0, "now");
        assertEquals(List.of("alice:now:" + Thread.currentThread().getName()), mReceived);
        assertEquals(-1, mDispatcher.dispatchReceiveMessage(null, 0, 0, 0, mListener));
        assertEquals(-2, mDispatcher.dispatchReceiveMessage(message(1, 0, 1, "bob", "team", "x"), 0, 0, 0, null));
    }

    @Test
    public void onlyTheLoggedInUsersMessagesReachTheListener() throws Exception {
        // Owner carol isn't alice, so her message is dropped and logged. Logging in with "" leaves
        // alice in place, and after logout nothing is delivered, so only "kept" arrives.
        mDispatcher.dispatchReceiveMessageNow("carol", message(1, 0, 1, "bob", "team", "x"), 0, 0, 0, mListener);
        mDispatcher.onUserLogin("");
        dispatch(1, 0, "kept");
        mDispatcher.onUserLogout();
        dispatch(1, 0, "out");
        assertEquals(1, mReceived.size());
        assertTrue(log().contains("IM_DISPATCH_THREAD_HANDLE_INVALID_USERID(carol)"));
    }

    @Test
    public void privateAndGroupStatesAreKeptOnlyWhenTheListenerAccepts() {
        // With answer 0, both messages leave state 4 under "3:7" and "2:7".
        dispatch(3, 0, "private");
        dispatch(2, 0, "group");
        assertEquals(Map.of("3:7", 4, "2:7", 4), IMDB.mReceiveStates);
        // With answer 1, those keys end up absent and the subtype-5 system message stores none,
        // yet all five messages reach the listener.
        mAnswer = 1;
        dispatch(3, 0, "private");
        dispatch(2, 0, "group");
        dispatch(4, 5, "system");
        assertTrue(IMDB.mReceiveStates.isEmpty());
        assertEquals(5, mReceived.size());
    }

    @Test
    public void conversationsFollowTheFlags() {
        // With both flags off nothing is recorded. Once they are on, the private message keys on
        // the sender bob and the group message on the target team.
        dispatch(3, 0, "private");
        dispatch(2, 0, "group");
        Map<String, List<IMMsg>> conversations = LVIMSDK.sharedInstance().getConversationManager().mConversations;
        assertTrue(conversations.isEmpty());
        LVIMSDK.sharedInstance().getConfig().mIsPrivateEnabled = true;
        LVIMSDK.sharedInstance().getConfig().mIsGroupEnabled = true;
        dispatch(3, 0, "private");
        dispatch(2, 0, "group");
        assertEquals("private", conversations.get("bob").get(0).getMsgContent());
        assertEquals("group", conversations.get("team").get(0).getMsgContent());
        assertEquals(2, conversations.size());
    }

    @Test
    public void chatroomAndEventStoreNoState() {
        // Chatroom and event messages reach the listener but leave no state.
        dispatch(1, 0, "chatroom");
        dispatch(5, 0, "event");
        assertEquals(2, mReceived.size());
        assertTrue(IMDB.mReceiveStates.isEmpty());
    }

    @Test
    public void systemSubTypesAndDebugMessages() throws Exception {
        // Only two of these four messages reach the listener. System states share the key "4:7",
        // and subtype 101 is logged in IMDebuger's format.
        dispatch(4, 0, "zero");
        dispatch(4, 5, "five");
        dispatch(4, 9, "nine");
        dispatch(3, 101, "debug");
        assertEquals(2, mReceived.size());
        assertEquals(Map.of("4:7", 4, "3:7", 4), IMDB.mReceiveStates);
        assertTrue(log().contains("IM_DISPATCH_THREAD_HANDLE_UNKNOW_GROUP_MESSAGE(alice)"));
        assertTrue(log().contains("IM_DEBUG_MESSAGE CMD(3) debug"));
    }

    @Test
    public void uploadsTheUserLogWithTheAppsFiles() throws Exception {
        // x.txt maps to a real file and missing.txt to a path that isn't a file. dir maps to the
        // folder holding a.txt.
        File appDir = mFolder.newFolder("app");
        Files.write(new File(appDir, "a.txt").toPath(), "a".getBytes());
        IMBridger.mUploadLogFilterListener = new IMBridger.IMUploadLogFilterListener() {
            @Override
            public Map<String, String> onIMUploadLogFilterFile(String appArgs) {
                return Map.of(appArgs + ".txt", new File(appDir, "a.txt").getPath(), "missing.txt", "/none");
            }

            @Override
            public Map<String, String> onIMUploadLogFilterDirectory(String appArgs) {
                return Map.of("dir", appDir.getPath());
            }
        };
        List<String> entries = new ArrayList<>();
        // Port 0 picks a free port; the handler lists the uploaded zip's entry names and answers
        // 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))) {
                for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                    entries.add(entry.getName());
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The dispatcher isn't started, so this upload finishes inside dispatch, before the
            // server stops.
            dispatch(4, 100, "{\"url\": \"http://localhost:" + server.getAddress().getPort() + "/\", \"appArgs\": \"x\"}");
        } finally {
            server.stop(0);
        }
        // missing.txt is skipped and the upload command never reaches the listener.
        assertEquals(List.of("imsdk.log", "x.txt", "dir/a.txt"), entries);
        assertTrue(log().contains("RET(0)"));
        assertTrue(mReceived.isEmpty());
    }

    @Test
    public void recordConnectionExtendsRTimeOnlyWhenAllowed() {
        // With the flag off the config stays null. Once it is on, extends of "30" and 15 add up to
        // rTime 45, and "soon" changes nothing.
        dispatch(4, 102, "{\"extend\": \"30\"}");
        assertNull(IMBaseHelper.getInstance().getRecordConnectConfig());
        LVIMSDK.sharedInstance().getConfig().mIsRecordConnectionEnabled = true;
        dispatch(4, 102, "{\"extend\": \"30\"}");
        dispatch(4, 102, "{\"extend\": 15}");
        dispatch(4, 102, "{\"extend\": \"soon\"}");
        assertEquals(Map.of("rTime", 45), IMBaseHelper.getInstance().getRecordConnectConfig());
    }
}
