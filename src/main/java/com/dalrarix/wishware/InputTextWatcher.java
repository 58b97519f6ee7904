/*
 * Text watcher for two screens. Kind 0 refreshes the SSH key state on the settings screen after
 * each edit; any other kind turns the terminal input box into a stream of input actions. The
 * before and on callbacks do nothing for either kind. For the terminal, afterTextChanged splits
 * the text at line breaks, queues each chunk and each break on nativeExecutor in order, then
 * empties the box.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import app.dispatch.TaskRunnable;
import app.ui.MainActivityDispatcher;
import com.dalrarix.wishware.terminal.MainActivity;

import java.util.concurrent.Executor;

/**
 * Text watchers for the settings screen and the terminal input, selected by {@code kind}.
 */
public final class InputTextWatcher implements TextWatcher {
    public final int kind;

    public final Activity activity;

    public InputTextWatcher(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
        switch (kind) {
            case 0:
            beforeSettingsTextChanged(s, start, count, after);
            return;
            default:
            beforeTerminalTextChanged(s, start, count, after);
            return;
        }
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
        switch (kind) {
            case 0:
            onSettingsTextChanged(s, start, before, count);
            return;
            default:
            onTerminalTextChanged(s, start, before, count);
            return;
        }
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        switch (kind) {
            case 0: {
            final SettingsActivity a = (SettingsActivity) activity;
            a.refreshSshKeyState();
            return;
            }
            default: {
            final MainActivity a = (MainActivity) activity;
            final Executor ex = a.nativeExecutor;
            // Skips the change when input mode is off, when it comes from the clear below, or when
            // the box is already empty.
            if (!a.inputMode || a.clearingInput || s.length() == 0)
                return;
            final String text = s.toString();
            if (text.indexOf(' ') >= 0)
                a.flashSpaceKey();
            // Send typed text in chunks, with a separate action for each line break.
            final StringBuilder buf = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                // For "ab\r\ncd", this queues the chunk "ab", then two line-break actions (one for
                // \r and one for \n), then the chunk "cd".
                if (c == '\n' || c == '\r') {
                    if (buf.length() > 0) {
                        final String chunk = buf.toString();
                        if (chunk != null && !chunk.isEmpty())
                            ex.execute(new TaskRunnable(chunk, 6));
                        buf.setLength(0);
                    }
                    // A line-break action is queued for each \r or \n, even when no text comes
                    // before it.
                    ex.execute(new MainActivityDispatcher(3));
                } else {
                    buf.append(c);
                }
            }
            // Text after the last line break is sent as a final chunk.
            if (buf.length() > 0) {
                final String chunk = buf.toString();
                if (chunk != null && !chunk.isEmpty())
                    ex.execute(new TaskRunnable(chunk, 6));
            }
            // Guards against handling the change made by clearing the input.
            a.clearingInput = true;
            s.clear();
            a.clearingInput = false;
            return;
            }
        }
    }

    /**
     * The before and on callbacks are empty for both kinds; all handling is in afterTextChanged.
     */
    private void beforeSettingsTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void beforeTerminalTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void onSettingsTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void onTerminalTextChanged(CharSequence s, int start, int before, int count) {
    }
}
