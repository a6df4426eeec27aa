/*
 * Lazily created shared SDK object owning one config and one conversation manager.
 */
package com.im.imlogic;

public final class LVIMSDK {
    public final LVIMConfig mConfig = new LVIMConfig();
    public final IMConversationManager mConversationManager = new IMConversationManager();

    public static volatile LVIMSDK _singleton = null;

    /**
     * Setting _singleton to null, as the tests do, makes the next call build a fresh instance with
     * a default config and no conversations.
     */
    public static LVIMSDK sharedInstance() {
        if (null == _singleton) {
            synchronized (LVIMSDK.class) {
                if (null == _singleton) {
                    _singleton = new LVIMSDK();
                }
            }
        }
        return _singleton;
    }

    public LVIMConfig getConfig() {
        return mConfig;
    }

    public IMConversationManager getConversationManager() {
        return mConversationManager;
    }

    public boolean allowRecordConnectionInfo() {
        return mConfig.mIsRecordConnectionEnabled;
    }
}
