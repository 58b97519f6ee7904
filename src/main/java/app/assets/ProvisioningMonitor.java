/*
 * Builds the onboarding readiness view and also receives installer callbacks. readStatus draws on
 * the status properties under files/state/provisioning, runtime files, the supervision record and
 * /proc. It fills a snapshot, works out readiness, stall and the active step, then hands six
 * ordered steps to OnboardingGate and counts those it marks with state 3. readStatus needs a
 * Context in context, while notifyDone needs an ApkInstallWorker.
 */
package app.assets;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrarix.wishware.InstallerStatusReceiver;
import com.dalrarix.wishware.WishwareApplication;

import app.claw.ClawStateStore;
import app.claw.RuntimeDeployer;
import app.claw.SupervisionState;
import app.onboarding.OnboardingGate;
import app.onboarding.OnboardingNotice;
import app.onboarding.OnboardingReadiness;
import app.onboarding.CompleteFileFilter;
import app.onboarding.RuntimeFileFilter;
import app.onboarding.ProvisioningSnapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class ProvisioningMonitor implements InstallStatusListener {
  // Either an application context or an install worker, depending on the constructor.
  public final Object context;

  /**
   * A Context argument selects the more specific constructor below instead.
   */
  public ProvisioningMonitor(Object context) {
    this.context = context;
  }

  /**
   * Keeps the application context rather than the caller's context.
   */
  public ProvisioningMonitor(Context context) {
    this.context = context.getApplicationContext();
  }

  public OnboardingReadiness readStatus() {
    Context c = (Context) context;
    File files = c.getFilesDir();
    File state = new File(files, "state/provisioning");
    File statusFile = new File(state, "status");
    Properties statusValues = new Properties();
    // Only files from 1 byte to 16 KiB are parsed. A load failure clears any partly read values,
    // so every field then falls back to an empty string.
    if (statusFile.isFile()
        && statusFile.length() > 0L
        && statusFile.length() <= (16L * 1024L)) {
      try (FileInputStream input = new FileInputStream(statusFile)) {
        statusValues.load(input);
      } catch (IOException | IllegalArgumentException ignored) {
        statusValues.clear();
      }
    }
    ProvisioningSnapshot snapshot = new ProvisioningSnapshot();
    snapshot.profile = "";
    snapshot.state = "";
    snapshot.phase = "";
    snapshot.message = "";
    snapshot.toolchainSummary = "Developer toolchain ready";
    // Each value is cut to its limit after sanitizing; a 50-character profile keeps 40.
    snapshot.profile = truncate(40, statusValues.getProperty("profile", ""));
    snapshot.state = truncate(40, statusValues.getProperty("state", ""));
    snapshot.phase = truncate(120, statusValues.getProperty("phase", ""));
    snapshot.message = truncate(180, statusValues.getProperty("message", ""));
    String updated = statusValues.getProperty("updated_at", "");
    long updatedAt = 0L;
    // Accepts epoch milliseconds or an ISO-8601 instant. Anything else becomes 0, which turns off
    // stall detection below.
    if (updated != null && !updated.isEmpty()) {
      try {
        updatedAt = Long.parseLong(updated);
      } catch (NumberFormatException ignored) {
        try {
          updatedAt = Instant.parse(updated).toEpochMilli();
        } catch (DateTimeParseException ignoredToo) {
          updatedAt = 0L;
        }
      }
    }
    snapshot.updatedAt = updatedAt;
    File fclaw = RuntimeDeployer.fclawBinary(c);
    File floofHome = RuntimeDeployer.fclawHome(c);
    // Requires an executable binary plus both the config file and the local client endpoint file.
    snapshot.runtimeUnpacked = fclaw.isFile()
        && fclaw.canExecute()
        && new File(floofHome, "config/floofclaw_config.json").isFile()
        && new File(floofHome, "secrets/endpoint:local_client_api").isFile();
    SupervisionState supervision =
        new ClawStateStore(c, 1).getSupervision();
    // Healthy only when status is 1, the gateway was observed running, and its pid still has a
    // /proc entry.
    snapshot.gatewayHealthy = supervision.status == 1
        && supervision.observedRunning
        && isProcessAlive(supervision.observedPid);
    File phases = new File(state, "phases");
    snapshot.workspaceReady = hasEntryMatching(phases, "app-builder-context-v");
    snapshot.toolchainReady = hasEntryMatching(phases, "app-builder-native-v");
    snapshot.sdkReady = hasEntryMatching(phases, "app-builder-google-sdk-v");
    hasEntryMatching(phases, "app-builder-verify-v");
    snapshot.appBuilderComplete = CoreAssetInstaller.isProfileComplete(files, "app-builder");
    // Active if the active.lock pid is alive or any lock file chosen by the filter holds a live
    // pid.
    snapshot.provisioningActive = isProcessAlive(readPid(new File(state, "active.lock/pid")))
        || hasAliveLock(state);
    File usr = new File(files, "runtime/current/usr");
    boolean java = new File(usr, "lib/jvm/java-21-openjdk/bin/java").canExecute();
    boolean git = new File(usr, "bin/git").canExecute();
    boolean apkSigner = new File(usr, "bin/apksigner").canExecute();
    // The summary shows the longest chain present. Git without Java, for example, still gives the
    // default text.
    snapshot.toolchainSummary = java && git && apkSigner
        ? "Java 21, Git, and Android signer ready"
        : java && git ? "Java 21 and Git ready"
        : java ? "Java 21 ready" : "Developer toolchain ready";
    long now = System.currentTimeMillis();
    boolean ready = "app-builder".equals(snapshot.profile)
        && "ready".equals(snapshot.state) && "complete".equals(snapshot.phase) && snapshot.appBuilderComplete;
    // Stalled means running, a known timestamp more than 300000 ms (5 minutes) old, and no live
    // provisioning process. Six minutes without an update and no live lock counts as stalled. An
    // updatedAt of 0 never stalls.
    boolean stalled = "running".equals(snapshot.state) && snapshot.updatedAt > 0L
        && now - snapshot.updatedAt > 300_000L && !snapshot.provisioningActive;
    String active = snapshot.phase;
    // Maps the phase prefix to step 2 to 5, and "complete" maps to the last step. Steps 0 and 1
    // have no phase of their own and leave -1.
    int activePage = -1;
    if (active != null) {
      if (active.startsWith("app-builder-context-v")) {
        activePage = 2;
      } else if (active.startsWith("app-builder-native-v")) {
        activePage = 3;
      } else if (active.startsWith("app-builder-google-sdk-v")) {
        activePage = 4;
      } else if (active.startsWith("app-builder-verify-v") || "complete".equals(active)) {
        activePage = 5;
      }
    }
    // Steps 0 to 5 are added in fixed order. Each one passes its done flag, its index to
    // isPageActive, and a status line that changes with the flag.
    ArrayList<OnboardingNotice> notices = new ArrayList<>(6);
    OnboardingGate.addNotice(
        notices, snapshot.runtimeUnpacked, OnboardingGate.isPageActive(0, snapshot, activePage), snapshot, stalled,
        "Unpacking Nix",
        "Installing the private FloofClaw runtime, Wishware floop, local authentication, and configuration.",
        snapshot.runtimeUnpacked ? "Private runtime unpacked" : "Preparing the private app sandbox");
    OnboardingGate.addNotice(
        notices, snapshot.gatewayHealthy, OnboardingGate.isPageActive(1, snapshot, activePage), snapshot, stalled,
        "Starting your private AI gateway",
        "Launching Nix on a loopback-only gateway so conversations stay on this device connection.",
        snapshot.gatewayHealthy ? "Loopback gateway healthy"
            : "Confirming the private gateway");
    OnboardingGate.addNotice(
        notices, snapshot.workspaceReady, OnboardingGate.isPageActive(2, snapshot, activePage), snapshot, stalled,
        "Laying out the workshop",
        "Installing the Android build guide, project workspace, signing identity, and app-building context.",
        snapshot.workspaceReady ? "Project workspace and build guide ready"
            : "Preparing project and signing context");
    OnboardingGate.addNotice(
        notices, snapshot.toolchainReady, OnboardingGate.isPageActive(3, snapshot, activePage), snapshot, stalled,
        "Installing the toolbench",
        "Installing Codex, Git, Node/npm, Java 21, certificates, compilers, aapt, d8, and apksigner.",
        snapshot.toolchainReady ? snapshot.toolchainSummary
            : "Installing the ARM64 developer toolchain");
    OnboardingGate.addNotice(
        notices, snapshot.sdkReady, OnboardingGate.isPageActive(4, snapshot, activePage), snapshot, stalled,
        "Bringing in the Android SDK",
        "Installing the official Android command-line tools and required public platform packages.",
        snapshot.sdkReady ? "Android SDK packages ready"
            : "Downloading Android SDK packages; this can take a few minutes");
    OnboardingGate.addNotice(
        notices, ready, OnboardingGate.isPageActive(5, snapshot, activePage), snapshot, stalled,
        "Proving the workshop works",
        "Running the canonical App Builder doctor across the compiler, SDK, signer, project, and install handoff.",
        ready ? "Canonical App Builder doctor passed"
            : "Checking every app-building handoff");
    int readyCount = 0;
    for (OnboardingNotice notice : notices) {
      if (notice.state == 3) {
        readyCount++;
      }
    }
    String error = "";
    if (snapshot.message != null) {
      // The message was already cut to 180 when read. This sanitizes it again and keeps the same
      // bound.
      error = TextSanitizer.sanitizeText(snapshot.message, '\n', ' ', '\r', ' ');
      if (error.length() > 180) {
        error = error.substring(0, 180);
      }
    }
    // A stall overrides any status message. The generic failure text is used only when state is
    // failed and no message was given.
    if (stalled) {
      error = "Preparation stopped making progress. Retry will resume from completed steps.";
    } else if (error.isEmpty() && "failed".equals(snapshot.state)) {
      error = "Preparation failed. Retry will resume from completed steps.";
    }
    // The failed flag is set both for state "failed" and for a stall.
    return new OnboardingReadiness(
        Collections.unmodifiableList(notices),
        readyCount,
        ready,
        "failed".equals(snapshot.state) || stalled,
        error);
  }

  /**
   * Null becomes empty. The cut applies to the sanitized text, so with maximum 3, "abcdef" gives
   * "abc".
   */
  public static String truncate(int maximum, String value) {
    if (value == null) {
      return "";
    }
    String collapsed = TextSanitizer.sanitizeText(value, '\n', ' ', '\r', ' ');
    return collapsed.length() <= maximum ? collapsed : collapsed.substring(0, maximum);
  }

  /**
   * listFiles returns null for a missing or unreadable directory, and that counts as no match.
   */
  public static boolean hasEntryMatching(File directory, String prefix) {
    File[] matches = directory.listFiles(new CompleteFileFilter(prefix));
    return matches != null && matches.length > 0;
  }

  /**
   * Checks each entry the filter selects; one live pid is enough.
   */
  private static boolean hasAliveLock(File state) {
    File[] locks = state.listFiles(new RuntimeFileFilter(0));
    if (locks == null) {
      return false;
    }
    for (File lock : locks) {
      if (isProcessAlive(readPid(lock))) {
        return true;
      }
    }
    return false;
  }

  /**
   * pid 0, which comes back from a failed read, and pid 1 both count as not alive. Otherwise a pid
   * is alive when /proc/<pid> exists as a directory.
   */
  public static boolean isProcessAlive(long pid) {
    return pid > 1L && new File("/proc/" + pid).isDirectory();
  }

  /**
   * Reads a file of at most 64 bytes in full. Empty, oversized, short or non-numeric files give 0.
   * "1234\n" parses as 1234 after trimming.
   */
  public static long readPid(File value) {
    Properties properties = new Properties();
    if (!value.isFile() || value.length() <= 0L || value.length() > 64L) return 0L;
    try (FileInputStream input=new FileInputStream(value)) {
      int length=(int)value.length(); byte[] bytes=new byte[length]; int offset=0;
      while(offset < length) { int count=input.read(bytes, offset, length-offset); if(count < 0) return 0L; offset+=count; }
      return Long.parseLong(new String(bytes).trim());
    } catch(IOException|NumberFormatException e) { return 0L; }
  }

  /**
   * Logs the message on one line, cut to 240 characters; null logs an empty line.
   */
  @Override
  public void notifyFailed(String message) {
    String line=message==null?"":message.trim().replace('\n', ' ').replace('\r', ' ');
    Log.i("Wishware", "INSTALLER "+(line.length() > 240 ? line.substring(0, 240) : line));
  }

  /**
   * Only the title is logged; the confirmation intent is not started.
   */
  @Override
  public void notifyLaunch(String title, String message, Intent confirmationIntent) { Log.w("Wishware", "BACKGROUND_LAUNCH_DEFERRED "+title); }

  /**
   * Casts context to ApkInstallWorker. On an instance built with a plain Context, the
   * ClassCastException is a RuntimeException and is logged like any presentation failure.
   */
  @Override
  public void notifyDone(String targetPath) {
    try {
      ApkInstallWorker worker=(ApkInstallWorker)context;
      InstallerStatusReceiver.presentUnknownSourcesPermission((Context)worker.context, (ApkInstallStore)worker.store, targetPath,
          WishwareApplication.isActivityVisible());
    }
    catch(IOException|RuntimeException e) { Log.w("Wishware", "INSTALL_PERMISSION_PRESENTATION_FAILED", e); }
  }
}
