/*
 * Pulls new messages from the server into MessageDB, one page per request, and starts from the
 * newest timestamp already stored. During a first sync every fetched message gets status 1.
 * Outside a first sync, only messages the current user sent get it.
 */
package com.melribex.brickguide.manager;

import android.content.Context;
import android.util.Log;

import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdMessageQuery;

public class MessageManager {
    private final static String TAG = "MessageManager";

    public static void queryMessage(final Context context, final OnSimplePostDoneListener onDoneListener) {
        queryMessage(context, onDoneListener, false);
    }

    private static void queryMessage(final Context context, final OnSimplePostDoneListener onDoneListener,
                                     final boolean initialSync) {
        final Context appContext = context.getApplicationContext();
        Log.i(TAG, "queryMessage: ");
        final LGUser user = LGUser.loadUserInfo(appContext);
        final long timestamp = MessageDB.getMaxTimestamp(appContext);
        // A zero max timestamp means the local table is empty, so this run counts as a first sync.
        final boolean markAll = initialSync || timestamp == 0;
        // Each request asks for messages after the newest stored timestamp, so a repeated call
        // only fetches what is missing.
        CmdMessageQuery.post(NetCmdHelper.getBasicParams(appContext), user.getUserId(), timestamp, 0,
                new CmdMessageQuery.OnPostDoneListener() {
                    @Override
                    public void onDone(ResponsePageList<Message> data) {
                        if (data.data.list != null) {
                            for (Message msg : data.data.list) {
                                Log.i(TAG, "onDone: insert: " + msg.toString());
                                if (msg.senderId == user.getUserId()) {
                                    msg.status = 1;
                                } else if (markAll) {
                                    msg.status = 1;
                                }
                                // Update writes each message as it arrives, so a later failure
                                // keeps the pages already saved.
                                MessageDB.update(appContext, msg);
                            }
                        }
                        if (data.data.hasMore) {
                            Log.i(TAG, "onDone: more data is true, continue query");
                            // The next page starts from the newly raised max timestamp, so markAll
                            // is passed along; otherwise later pages of a first sync would no
                            // longer see a zero timestamp and would keep their server status.
                            queryMessage(appContext, onDoneListener, markAll);
                        } else {
                            if (onDoneListener != null) {
                                // The caller hears about success only after the last page; a
                                // failure on any page ends the chain with onFailed.
                                onDoneListener.onDone();
                            }
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String message) {
                        if (onDoneListener != null) {
                            onDoneListener.onFailed(errorCode, message);
                        }
                    }
                });
    }
}
