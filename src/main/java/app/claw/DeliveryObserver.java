/*
 * Watches a path for creations, finished writes, moves in and modifications, and runs the delivery
 * task when deliveries.jsonl is touched.
 */
package app.claw;

import android.os.FileObserver;

import app.assets.ClawBridge;
import com.dalrarix.wishware.ClawBridgeTask;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DeliveryObserver extends FileObserver {
    public final ClawBridge bridge;
    public final ClawBridgeTask onDelivery;

    public DeliveryObserver(ClawBridge bridge, String path, ClawBridgeTask onDelivery) {
        super(path, CREATE | CLOSE_WRITE | MOVED_TO | MODIFY);
        this.bridge = bridge;
        this.onDelivery = onDelivery;
    }

    @Override
    public final void onEvent(int event, String name) {
        // compareAndSet lets one event run the task and flip bridge.prefixDir to true; later
        // events are dropped until it is false again.
        if ("deliveries.jsonl".equals(name) && ((AtomicBoolean) bridge.prefixDir).compareAndSet(false, true)) onDelivery.run();
    }
}
