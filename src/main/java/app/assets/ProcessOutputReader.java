package app.assets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ProcessOutputReader extends Thread {
  public final InputStream stream;
  public final boolean captureOutput;
  public final ByteArrayOutputStream buffer=new ByteArrayOutputStream();
  public volatile boolean stopped;
  public ProcessOutputReader(InputStream s,boolean c) { super("blackwall-codex-auth-output"); stream=s; captureOutput=c; setDaemon(true); }
  @Override public final void run() {
    // Reading continues after 8192 bytes are captured and the extra bytes are discarded, so the
    // child process never stalls on a full pipe.
    byte[] c=new byte[1024]; try { while(!stopped) { int r=stream.read(c); if(r == -1) return; if(captureOutput) { int space=8192-buffer.size(); if(space>0) buffer.write(c,0,Math.min(r,space)); } } }
    catch(IOException ignored) { }
  }
  /**
   * Closing the stream unblocks a pending read. The resulting IOException ends the thread quietly.
   */
  public final void close() { stopped=true; try { stream.close(); } catch(IOException ignored) { } }
  public final String text() { return new String(buffer.toByteArray(), StandardCharsets.UTF_8); }
}
