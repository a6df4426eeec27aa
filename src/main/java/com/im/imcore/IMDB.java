/*
 * Keeps an in-memory state for each received message, keyed by type and server message id.
 */
package com.im.imcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IMDB {
    // received-message states, keyed type + ":" + smsgid
    public static final Map<String, Integer> mReceiveStates = new ConcurrentHashMap<>();

    public static int setReceiveMessageStateBySMsgID(int type, long smsgid, int state) {
        mReceiveStates.put(type + ":" + smsgid, state);
        return 0;
    }

    public static int removeReceiveMessageStateBySMsgID(int type, long smsgid, int state) {
        // Removes the entry only when its stored state equals the given one. For example, key
        // "3:7" holding 4 is removed for state 4 but left in place for state 5, which returns -1.
        if (!mReceiveStates.remove(type + ":" + smsgid, state)) {
            return -1;
        }
        return 0;
    }
}
