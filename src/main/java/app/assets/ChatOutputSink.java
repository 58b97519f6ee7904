package app.assets;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatTask;
import com.dalrarix.wishware.GatewayStatusTask;

/** Either a status result (code, title, detail) or a sink streaming output into a chat activity. */
public final class ChatOutputSink  {
  public final Object activity;
  public final int generation;
  public final String label;

  public ChatOutputSink(int g, String l, String d) { generation=g; label=l; activity=d; }

  public ChatOutputSink(int g, ChatActivity a, String l) { activity=a; generation=g; label=l; }

  public void appendOutput(String p) {
    ChatActivity a=(ChatActivity)activity; int g=generation;
    if(p == null || p.isEmpty()) return; boolean failedClosed=false;
    synchronized(a.lock) {
      // Output belonging to an older request generation is dropped.
      if(g != a.requestSeq) return;
      // Caps the pending reply, the buffer and the new chunk at 12000 characters in total. An
      // overflowing chunk is dropped whole, and the status task is posted outside the lock.
      if((a.pendingReply == null ? 0 : a.pendingReply.text.length()) + a.streamBuffer.length()
          + p.length() > 12000) { failedClosed=true; }
      else { a.streamBuffer.append(p); if(!a.voiceFlushed) { a.voiceFlushed=true; a.mainHandler.postDelayed(a.clearPendingRunnable, 50L); } }
    }
    if(failedClosed) a.mainHandler.post(new GatewayStatusTask(a, g, 1));
  }

  public void postLine(String i) { ((ChatActivity)activity).mainHandler.post(new ChatTask(this, generation, i, 1)); }
}
