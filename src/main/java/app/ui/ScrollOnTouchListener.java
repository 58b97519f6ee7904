/*
 * Hides the soft keyboard when a touch begins on the scroll view. The touch is still passed on, so
 * scrolling works as normal.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ScrollOnTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final ScrollView scrollView;

    public ScrollOnTouchListener(final MainActivity activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        final MainActivity activity = this.activity;
        final ScrollView scrollView = this.scrollView;
        // Hide the keyboard when a touch starts on the scroll view.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.hideKeyboard(scrollView);
        }
        // Returning false leaves the event unconsumed, so the ScrollView still handles the drag.
        return false;
    }
}
