package app.dispatch;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads named after the user that kind stands for: 0 local WebSocket client,
 * 1 its timeouts, 2 chat session, 4 claw supervisor, 5 claw tools, 6 analytics queue,
 * 7 Alvilia sign-in, 8 self-update.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        String name;
        switch (kind) {
            case 0: name = "wishware-local-ws"; break;
            case 1: name = "wishware-local-ws-timeout"; break;
            case 2: name = "wishware-chat-session"; break;
            case 4: name = "wishware-claw-supervisor"; break;
            case 5: name = "wishware-claw-tool"; break;
            case 6: name = "wishware-flooflytics"; break;
            case 7: name = "wishware-alvilia-login"; break;
            case 8: name = "wishware-update"; break;
            default: name = "wishware-worker"; break;
        }
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
