/*
 * Mutable record of one message. The predicates classify it by cmdType: 1 chatroom, 2 group, 3
 * private, 4 system, 5 event.
 */
package com.im.imlogic;

public class IMMsg {
    /**
     * Any other value, including the default 0, makes every predicate false.
     */
    public int cmdType = 0;
    public int subType = 0;
    public int msgType = 0;
    public String msgContent = null;
    public String cmsgid = null;
    /**
     * The dispatcher tests store a received state under cmdType and this value; cmdType 3 with
     * smsgid 7 gives "3:7".
     */
    public long smsgid = 0;
    public long sequence = 0;
    public long ctime = 0;
    public long stime = 0;
    public long dbid = 0;
    public int origin = 0;
    public String fromId = null;
    public String toId = null;

    public int getMsgType() {
        return msgType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public boolean isChatroomMessage() {
        return 1 == cmdType;
    }

    public boolean isGroupMessage() {
        return 2 == cmdType;
    }

    public boolean isPrivateMessage() {
        return 3 == cmdType;
    }

    public boolean isSystemMessage() {
        return 4 == cmdType;
    }

    public boolean isEventMessage() {
        return 5 == cmdType;
    }
}
