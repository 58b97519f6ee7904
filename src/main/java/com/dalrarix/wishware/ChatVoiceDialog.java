/*
 * Shows a dialog asking the user to set up a voice key for chat. Confirming hands off to
 * DialogConfirmListener with kind 1, and declining only dismisses the dialog.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;

public final class ChatVoiceDialog {
    public final ChatActivity activity;

    public ChatVoiceDialog(ChatActivity activity) {
        this.activity = activity;
    }

    public void showVoiceKeyDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_voice_key_title)
                .setMessage(R.string.chat_voice_key_message)
                .setPositiveButton(R.string.chat_voice_setup, new DialogConfirmListener(this, 1))
                .setNegativeButton(R.string.chat_voice_not_now, null)
                .show();
    }
}
