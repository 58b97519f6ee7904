/*
 * Reads a process stream on a daemon thread until end of stream, an IOException or close. When
 * capture is on, it keeps only the first 8192 bytes. close sets stopped and closes the stream to
 * end a blocked read. text decodes whatever was captured as UTF-8.
 */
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
  public ProcessOutputReader(InputStream input,boolean capture) { super("blackwall-codex-auth-output"); stream=input; captureOutput=capture; setDaemon(true); }
  @Override public final void run() {
    // Reads continue after the cap, but nothing more is stored. For example, with 8000 bytes held,
    // a 1024-byte read keeps 192.
    byte[] chunk=new byte[1024]; try { while(!stopped) { int count=stream.read(chunk); if(count == -1) return; if(captureOutput) { int space=8192-buffer.size(); if(space>0) buffer.write(chunk,0,Math.min(count,space)); } } }
    catch(IOException ignored) { }
  }
  public final void close() { stopped=true; try { stream.close(); } catch(IOException ignored) { } }
  public final String text() { return new String(buffer.toByteArray(), StandardCharsets.UTF_8); }
}
