/*
 * Logs a message's command type and content, echoing the line to standard output.
 */
package com.im.imtools;

import com.im.imcore.IMCore;
import com.im.imlogic.IMMsg;

public final class IMDebuger {
    public static void handle(IMMsg msg) {
        IMCore.writeLogContent(true, "IM_DEBUG_MESSAGE CMD(" + msg.cmdType + ") " + msg.getMsgContent());
    }
}
