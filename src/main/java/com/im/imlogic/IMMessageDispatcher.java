/*
 * Routes incoming IM messages to a receive listener, either directly on the caller's thread or
 * through one background worker thread once started. Callers pass messages to
 * dispatchReceiveMessage, which stamps each with the current user ID and queues it in mWaitings;
 * the worker moves that list into mPendings and hands each entry to dispatchReceiveMessageNow.
 * mWorkState drives the lifecycle: start sets 1, the worker sets 2 while looping, stop sets 3 to
 * end the loop, and the worker resets it to 0. A message is handled only when its owner matches
 * the logged-in user, and private, group and system messages also get receive-state records in
 * IMDB.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imtools.IMDebuger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class IMMessageDispatcher {
    /**
     * Snapshot of one dispatchReceiveMessage call, kept until the worker processes it; owner is
     * the user ID at enqueue time, not at processing time.
     */
    public static class IMDispatcherData {
        public String owner = null;
        public IMMsg msg = null;
        public int packetSize = 0;
        public int waitLength = 0;
        public int bufferSize = 0;
        public IMBridger.IMReceiveMessageListener listener = null;
    }

    /**
     * Set only by onUserLogin with a non-empty ID, cleared by onUserLogout and by a successful
     * stop; each message's owner is compared against it before handling.
     */
    public String mCurrentUserID = null;
    /**
     * Lifecycle state: 0 idle, 1 thread created, 2 loop running, 3 stop requested; transitions use
     * compareAndSet so only one caller wins each change.
     */
    public AtomicInteger mWorkState = new AtomicInteger(0);
    public Thread mWorkThread = null;
    /**
     * Producer-side queue filled by pushWaitMessage; its monitor also serves the wait/notify
     * handshake and the size count.
     */
    public final List<IMDispatcherData> mWaitings = new ArrayList<>();
    /**
     * Worker-side list drained by handlePendings; it is filled only inside handleWaitings while
     * the mWaitings lock is held.
     */
    public final List<IMDispatcherData> mPendings = new ArrayList<>();

    public final Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves 1 to 2; if stop has already set 3, this compareAndSet fails and the do-while
            // still runs one round before leaving.
            mWorkState.compareAndSet(1, 2);

            do {
                long start_tm = System.currentTimeMillis();

                handle();

                // abs keeps the elapsed time non-negative if the wall clock moves backwards.
                long round_tm = Math.abs(System.currentTimeMillis() - start_tm);
                // the faster the round, the longer the pause before the next one
                long pause = 5;
                // Example: a 12 ms round falls into the under-20 branch and pauses 30 ms; a round
                // of 40 ms or more keeps the default 5 ms.
                if (round_tm < 5) {
                    pause = 45;
                } else if (round_tm < 10) {
                    pause = 40;
                } else if (round_tm < 20) {
                    pause = 30;
                } else if (round_tm < 30) {
                    pause = 20;
                } else if (round_tm < 40) {
                    pause = 10;
                }

                // Interruptions are only printed; the loop condition alone decides whether to
                // continue.
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (2 == mWorkState.get());
            // Resetting to 0 lets stop's polling loop see completion and lets a later start
            // succeed.
            mWorkState.set(0);
        }
    };

    /**
     * volatile is what makes the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    public static volatile IMMessageDispatcher _singleton = null;

    public static IMMessageDispatcher getInstance() {
        // 双重检测锁
        if (null == _singleton) {
            synchronized (IMMessageDispatcher.class) {
                if (null == _singleton) {
                    _singleton = new IMMessageDispatcher();
                }
            }
        }
        return _singleton;
    }

    /**
     * Returns -1 for null data, -2 when no worker thread exists, -3 when the state is neither 1
     * nor 2 (idle or stopping), and 0 after queueing and waking a worker blocked in
     * handleWaitings.
     */
    private int pushWaitMessage(IMDispatcherData data) {
        if (null == data) {
            return -1;
        }
        synchronized (mWaitings) {
            if (null == mWorkThread) {
                return -2;
            }
            if ((1 != mWorkState.get()) && (2 != mWorkState.get())) {
                return -3;
            }
            mWaitings.add(data);
            mWaitings.notify();
            return 0;
        }
    }

    /**
     * With an empty queue, blocks up to timeout ms (wait releases the lock so pushWaitMessage can
     * add and notify), then moves everything queued into mPendings in arrival order.
     */
    private void handleWaitings(int timeout) {
        synchronized (mWaitings) {
            if (null == mWorkThread) {
                return;
            }
            if (mWaitings.size() <= 0) {
                if (timeout > 0) {
                    try {
                        mWaitings.wait(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mWaitings.size() > 0) {
                mPendings.addAll(mWaitings);
                mWaitings.clear();
            }
        }
    }

    /**
     * Processes pendings first-in first-out until the list is empty or timeout ms have passed; the
     * time check runs before each message, so one slow listener call can overrun the budget, and
     * leftovers wait for the next round.
     */
    private void handlePendings(int timeout) {
        long timestamp = System.currentTimeMillis();
        do {
            if (Math.abs(System.currentTimeMillis() - timestamp) > timeout) {
                break;
            }
            if (mPendings.isEmpty()) {
                break;
            }
            final IMDispatcherData param = mPendings.remove(0);
            if (null == param) {
                break;
            }
            // process message now
            dispatchReceiveMessageNow(param.owner, param.msg, param.packetSize, param.waitLength, param.bufferSize, param.listener);
        } while (true);
    }

    /**
     * One worker round: up to 333 ms of processing, then up to 167 ms of waiting for arrivals, so
     * an idle round lasts about the 167 ms wait plus the pause.
     */
    private int handle() {
        // process message
        handlePendings(333);

        // insert pendings
        handleWaitings(167);

        return 0;
    }

    public boolean isStarting() {
        if (1 == mWorkState.get()) {
            return true;
        }
        return false;
    }

    public boolean isStarted() {
        if (2 == mWorkState.get()) {
            return true;
        }
        return false;
    }

    /**
     * Backlog count passed to the listener and logged; it includes entries already moved to
     * mPendings but not yet handled.
     */
    public int size() {
        int ret = 0;

        synchronized (mWaitings) {
            ret += mWaitings.size();
            ret += mPendings.size();
        }

        return ret;
    }

    /**
     * Returns 0 when already starting or running as well as after launching; -2 if a thread is
     * still recorded, for example after a stop that timed out; -3 if the state was not 0.
     */
    public int start() {
        if ((!isStarting()) && (!isStarted())) {
            synchronized (this) {
                if (null != mWorkThread) {
                    return -2;
                }
                if (!mWorkState.compareAndSet(0, 1)) {
                    return -3;
                }
                IMCore.writeLogContent(true, "IM_DISPATCH_THREAD_STARTING");
                mWorkThread = new Thread(mWorkRunnable);
                mWorkThread.setName("IM_DISPATCH_THREAD");
                mWorkThread.start();
            }
            return 0;
        }
        return 0;
    }

    /**
     * Requests the worker to leave its loop, then polls every 100 ms for up to timeout ms until
     * the state is 0. Returns 0 when there is no thread, the state is idle or another stop already
     * set 3; returns -1 when the worker has not finished in time, leaving mWorkThread set so start
     * answers -2.
     */
    public int stop(int timeout) {
        synchronized (this) {
            if (null == mWorkThread) {
                return 0;
            }
            // compareAndSet(0, 0) only tests for the idle state.
            if (mWorkState.compareAndSet(0, 0)) {
                return 0;
            }
            if (!mWorkState.compareAndSet(1, 3)) {
                if (!mWorkState.compareAndSet(2, 3)) {
                    return 0;
                }
            }
        }
        IMCore.writeLogContent(true, "IM_DISPATCH_THREAD_STOPING");

        if (null != mWorkThread) {
            long start_tm = System.currentTimeMillis();
            do {
                if (Math.abs(System.currentTimeMillis() - start_tm) > timeout) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (mWorkState.get() != 0);
        }

        if (mWorkState.get() != 0) {
            if (null != mWorkThread) {
                return -1;
            }
        }
        // Cleared only once the worker has reported 0, so start can create a fresh thread.
        mWorkThread = null;

        // With the user cleared, later direct dispatches fail the owner check until onUserLogin
        // runs again.
        mCurrentUserID = null;

        return 0;
    }

    public void onUserLogin(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            mCurrentUserID = userId;
        }
    }

    public void onUserLogout() {
        mCurrentUserID = null;
    }

    /**
     * Returns -1 for a null msg, -2 for a null listener and -3 if the queue rejected the entry,
     * such as when stop changed the state between the check and the push; otherwise 0. While the
     * worker is neither starting nor running, the message is handled synchronously on the caller's
     * thread.
     */
    public int dispatchReceiveMessage(IMMsg msg, int packetSize, int waitLength, int bufferSize, IMBridger.IMReceiveMessageListener listener) {
        if (null == msg) {
            return -1;
        }
        if (null == listener) {
            return -2;
        }
        if ((isStarting()) || (isStarted())) {
            IMDispatcherData param = new IMDispatcherData();
            // Owner is fixed here: if the user logs out or changes before the worker reaches this
            // entry, the owner check in dispatchReceiveMessageNow fails and the message is only
            // logged.
            param.owner = mCurrentUserID;
            param.msg = msg;
            param.packetSize = packetSize;
            param.waitLength = waitLength;
            param.bufferSize = bufferSize;
            param.listener = listener;

            if (0 != pushWaitMessage(param)) {
                return -3;
            }
        } else {
            // process message now
            dispatchReceiveMessageNow(mCurrentUserID, msg, packetSize, waitLength, bufferSize, listener);
        }
        return 0;
    }

    /**
     * Returns 0 once both inputs are non-null, whatever the handling outcome; ret, dbret and
     * dltret only appear in the log line.
     */
    public int dispatchReceiveMessageNow(String owner, IMMsg msg, int packetSize, int waitLength, int bufferSize, IMBridger.IMReceiveMessageListener listener) {
        if (null == msg) {
            return -1;
        }
        if (null == listener) {
            return -2;
        }

        int ret = 0;
        int dbret = 0;
        int dltret = 0;
        String log = "IM_DISPATCH_THREAD_HANDLE_MESSAGE";

        boolean isBusiness = false;
        // only messages owned by the currently logged-in user are handled
        String currentUserID = mCurrentUserID;
        // Example: owner "u1" with current user "u1" passes; a null or empty value on either side
        // fails.
        if ((!TextUtils.isEmpty(owner)) && (!TextUtils.isEmpty(currentUserID)) && (currentUserID.contentEquals(owner))) {
            isBusiness = true;
        }
        // Marking all three results -1 makes the log show the message was skipped.
        if (!isBusiness) {
            ret = -1;
            dbret = -1;
            dltret = -1;
        }

        if ((isBusiness) && (msg.isChatroomMessage())) {
            // Subtype 101 goes to IMDebuger.handle instead of the listener in every message-kind
            // branch.
            if (101 == msg.subType) {
                IMDebuger.handle(msg);
            } else {
                ret = listener.onIMReceiveMessageHandler(owner, msg, size(), packetSize, waitLength, bufferSize);
            }
        } else if ((isBusiness) && (msg.isPrivateMessage())) {
            // The receive-state record is written before the listener runs; the first argument is
            // 3 here, 2 for group and 4 for system messages, with 4 as the last argument in each.
            dbret = IMDB.setReceiveMessageStateBySMsgID(3, msg.smsgid, 4);

            if (101 == msg.subType) {
                IMDebuger.handle(msg);
            } else {
                if (LVIMSDK.sharedInstance().getConfig().mIsPrivateEnabled) {
                    LVIMSDK.sharedInstance().getConversationManager().notifyMessage(msg);
                }

                ret = listener.onIMReceiveMessageHandler(owner, msg, size(), packetSize, waitLength, bufferSize);
                // A non-zero listener result removes the record written above, using the same
                // arguments.
                if (0 != ret) {
                    dltret = IMDB.removeReceiveMessageStateBySMsgID(3, msg.smsgid, 4);
                }
            }
        } else if ((isBusiness) && (msg.isEventMessage())) {
            if (101 == msg.subType) {
                IMDebuger.handle(msg);
            } else {
                ret = listener.onIMReceiveMessageHandler(owner, msg, size(), packetSize, waitLength, bufferSize);
            }
        } else if ((isBusiness) && (msg.isGroupMessage())) {
            dbret = IMDB.setReceiveMessageStateBySMsgID(2, msg.smsgid, 4);

            if (101 == msg.subType) {
                IMDebuger.handle(msg);
            } else {
                if (LVIMSDK.sharedInstance().getConfig().mIsGroupEnabled) {
                    LVIMSDK.sharedInstance().getConversationManager().notifyMessage(msg);
                }

                ret = listener.onIMReceiveMessageHandler(owner, msg, size(), packetSize, waitLength, bufferSize);
                if (0 != ret) {
                    dltret = IMDB.removeReceiveMessageStateBySMsgID(2, msg.smsgid, 4);
                }
            }
        } else if ((isBusiness) && (msg.isSystemMessage())) {
            dbret = IMDB.setReceiveMessageStateBySMsgID(4, msg.smsgid, 4);

            int subType = msg.subType;
            if (101 == subType) {
                IMDebuger.handle(msg);
            } else if (100 == subType) {
                // Subtype 100 parses the content into a string map and passes it to
                // uploadUserLogByParams, together with file and directory filters from the
                // optional filter listener given appArgs under either key casing.
                Map<String, String> args = IMJsonHelper.toStringKVMap(msg.getMsgContent());
                if ((null != args) && (args.size() > 0)) {
                    Map<String, String> fileMaps = null;
                    Map<String, String> directoryMaps = null;
                    if (null != IMBridger.mUploadLogFilterListener) {
                        String appArgs = args.get("appArgs");
                        if (null == appArgs) {
                            appArgs = args.get("appargs");
                        }

                        fileMaps = IMBridger.mUploadLogFilterListener.onIMUploadLogFilterFile(appArgs);
                        directoryMaps = IMBridger.mUploadLogFilterListener.onIMUploadLogFilterDirectory(appArgs);
                    }
                    IMBaseHelper.getInstance().uploadUserLogByParams(args, directoryMaps, fileMaps);
                }
            } else if (102 == subType) {
                if (LVIMSDK.sharedInstance().allowRecordConnectionInfo()) {
                    Map<String, String> args = IMJsonHelper.toStringKVMap(msg.getMsgContent());
                    if ((null != args) && (args.size() > 0)) {
                        String extend = args.get("extend");
                        int second = 0;
                        // Example: extend "30" with rTime "60" in the config saves 90; a missing
                        // or non-numeric extend leaves second at 0 and nothing is saved.
                        try {
                            second = Integer.parseInt(extend);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (second > 0) {
                            Map<String, Object> config = IMBaseHelper.getInstance().getRecordConnectConfig();
                            if (null != config) {
                                Object rtime = config.get("rTime");
                                if (rtime instanceof String) {
                                    second += Integer.parseInt((String) rtime);
                                }
                                if (rtime instanceof Integer) {
                                    second += ((Integer) rtime);
                                }
                            }
                            IMBaseHelper.getInstance().saveRecordConnectConfig(config, second);
                        }
                    }
                }
            } else if ((0 == subType) || (5 == subType)) {
                // Subtypes 0 and 5 reach the listener; as with private and group messages, a
                // non-zero result removes the record set above.
                ret = listener.onIMReceiveMessageHandler(owner, msg, size(), packetSize, waitLength, bufferSize);
                if (0 != ret) {
                    dltret = IMDB.removeReceiveMessageStateBySMsgID(4, msg.smsgid, 4);
                }
            } else {
                // Any other system subtype is only logged, and the record set above stays in
                // place.
                log = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_GROUP_MESSAGE";
            }
        } else if (isBusiness) {
            log = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_TYPE_MESSAGE";
        } else {
            log = "IM_DISPATCH_THREAD_HANDLE_INVALID_USERID";
        }

        // One log line per call with owner, the three results, command, subtype and type, IDs,
        // times, dbid, origin and the current backlog.
        IMCore.writeLogContent(true, new StringBuilder().append(log).append("(").append(owner).append(") ")
                .append(" RET(").append(ret).append(",").append(dbret).append(",").append(dltret).append(")")
                .append(" CMD(").append(msg.cmdType).append(",").append(msg.subType).append(",").append(msg.getMsgType()).append(")").append(" ID(").append(msg.cmsgid).append(",").append(msg.smsgid).append(",").append(msg.sequence).append(")")
                .append(" TIME(").append(msg.ctime).append(",").append(msg.stime).append(")")
                .append(" DBID(").append(msg.dbid).append(")")
                .append(" ORIGIN(").append(msg.origin).append(")")
                .append(" WAIT(").append(size()).append(")")
                .toString());

        return 0;
    }

}
