/*
 * Three feature switches, all off until the app turns them on.
 */
package com.im.imlogic;

public class LVIMConfig {
    public boolean mIsPrivateEnabled = false;
    public boolean mIsGroupEnabled = false;
    public boolean mIsRecordConnectionEnabled = false;
}
