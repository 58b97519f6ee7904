/*
 * Watches a directory for writes, moves-in, creations and modifications, and forwards events to
 * the chat activity by `mode`. Mode 0 reacts only to "affairs.json" and mode 1 to any named file,
 * both by scheduling a tail refresh. Any other mode reacts only to "stdout.jsonl", posting a mode
 * 4 `ChatBuildTask` to the main handler.
 */
package com.dalrarix.wishware;

import android.os.FileObserver;

public final class ChatFileObserver extends FileObserver {

    public final int mode;
    public final ChatActivity activity;

    public ChatFileObserver(int mode, ChatActivity activity, String path) {
        super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
                | FileObserver.CREATE | FileObserver.MODIFY);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onEvent(int event, String path) {
        switch (mode) {
            case 0: {
                if ("affairs.json".equals(path)) {
                    activity.scheduleTailRefresh();
                }
                return;
            }
            case 1: {
                // A null path is ignored, so only events that name a file schedule a refresh.
                if (path == null) {
                    return;
                }
                activity.scheduleTailRefresh();
                return;
            }
            default: {
                if ("stdout.jsonl".equals(path)) {
                    activity.mainHandler.post(new ChatBuildTask(activity, 4));
                }
            }
        }
    }

}
