/*
 * Carries either a status result (code, title, detail) or a chat streaming target, depending on
 * the constructor. appendOutput must only be called on the streaming form, because it casts
 * activity back to ChatActivity. Under the activity's lock it drops chunks from an outdated
 * request generation and buffers the rest. When the total would pass the limit, it posts a
 * GatewayStatusTask instead.
 */
package app.assets;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatTask;
import com.dalrarix.wishware.GatewayStatusTask;

/** Either a status result (code, title, detail) or a sink streaming output into a chat activity. */
public final class ChatOutputSink  {
  public final Object activity;
  public final int generation;
  public final String label;

  public ChatOutputSink(int code, String title, String detail) { generation=code; label=title; activity=detail; }

  public ChatOutputSink(int requestId, ChatActivity chat, String message) { activity=chat; generation=requestId; label=message; }

  public void appendOutput(String chunk) {
    ChatActivity a=(ChatActivity)activity; int g=generation;
    // Null or empty chunks return before taking the lock.
    if(chunk == null || chunk.isEmpty()) return; boolean failedClosed=false;
    synchronized(a.lock) {
      if(g != a.requestSeq) return;
      // The limit counts pending reply text, buffered text and the new chunk together. For
      // example, 11990 already held plus a 20-character chunk makes 12010, so the chunk is not
      // appended.
      if((a.pendingReply == null ? 0 : a.pendingReply.text.length()) + a.streamBuffer.length()
          + chunk.length() > 12000) { failedClosed=true; }
      else { a.streamBuffer.append(chunk); if(!a.voiceFlushed) { a.voiceFlushed=true; a.mainHandler.postDelayed(a.clearPendingRunnable, 50L); } }
    }
    // This is posted after the lock is released. It carries the generation that was checked inside
    // the lock.
    if(failedClosed) a.mainHandler.post(new GatewayStatusTask(a, g, 1));
  }

  public void postLine(String message) { ((ChatActivity)activity).mainHandler.post(new ChatTask(this, generation, message, 1)); }
}
