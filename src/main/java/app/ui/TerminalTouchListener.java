package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class TerminalTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TerminalTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        MainActivity activity = this.activity;
        // Only touch-down acts: it unlocks input, refreshes it and schedules an update 20 ms
        // later. Returning false leaves the event to the view's own handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.inputLocked = false;
            activity.refreshInput();
            activity.scheduleUpdate(20L);
        }
        return false;
    }
}
