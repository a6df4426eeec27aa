/*
 * Groups received messages into lists, one per peer. Group messages are keyed by their target
 * (toId), all others by their sender (fromId).
 */
package com.im.imlogic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMConversationManager {
    public final Map<String, List<IMMsg>> mConversations = Collections.synchronizedMap(new HashMap<>());

    public void notifyMessage(IMMsg msg) {
        String key = msg.isGroupMessage() ? msg.toId : msg.fromId;
        // The synchronized map runs computeIfAbsent under its lock, so two first messages for one
        // key share one list.
        mConversations.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(msg);
    }
}
