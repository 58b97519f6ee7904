/*
 * Manages a native remote SSH server reachable over Tailscale: saving authorized keys, turning
 * access on and off, periodic watchdog checks, and reporting status. Every public operation is
 * synchronized on the instance and first calls ensureConfigured, which passes the native side its
 * exec mode and directories once. After each native call the current state is read back through
 * readStatus, and the public operations return it in a CoreAsset with a success flag and a
 * user-facing message chosen from the native result code.
 */
package com.dalrarix.wishware.terminal;

import app.assets.CoreAsset;
import app.ui.RemoteStatus;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public final class RemoteAccessController {
    public final Context appContext;
    /**
     * Set after the one-time native configure call; not reset for the life of the instance.
     */
    public boolean configured;

    static {
        System.loadLibrary("blackwall_native");
    }

    private static native void nativeConfigure(
            String runtimeExecMode, String nativeLibraryDir, String filesDir);

    private static native int nativeEnableRemoteAccess();

    private static native void nativeDisableRemoteAccess();

    private static native int nativeSaveRemoteAuthorizedKeys(String authorizedKeys);

    private static native int nativeRemoteAccessWatchdogTick();

    private static native String nativeRemoteAccessValue(String key);

    public RemoteAccessController(ContextWrapper context) {
        // Only the application context is kept, so the controller does not hold the caller.
        appContext = context.getApplicationContext();
    }

    public final synchronized CoreAsset saveAuthorizedKeys(String authorizedKeys) {
        ensureConfigured();
        // A null key text is passed to the native save as an empty string.
        int resultCode = nativeSaveRemoteAuthorizedKeys(authorizedKeys == null ? "" : authorizedKeys);
        return new CoreAsset(resultCode == 0, keySaveMessage(resultCode), readStatus());
    }

    public final synchronized CoreAsset enableWithKeys(String authorizedKeys) {
        ensureConfigured();
        // Without the Tailscale app, access is refused with the "connect Tailscale" message (code
        // 3) and no native call.
        if (!isTailscaleInstalled()) {
            RemoteStatus result = readStatus();
            return new CoreAsset(false, messageFor(3, result), result);
        }
        // Blank key text skips saving and keeps the keys already stored; a failed save stops
        // before enabling.
        if (authorizedKeys != null && !authorizedKeys.trim().isEmpty()) {
            int saveResult = nativeSaveRemoteAuthorizedKeys(authorizedKeys);
            if (saveResult != 0) {
                return new CoreAsset(false, keySaveMessage(saveResult), readStatus());
            }
        }
        int resultCode = nativeEnableRemoteAccess();
        RemoteStatus result = readStatus();
        // Success needs both a zero result code and the read-back status showing access enabled.
        return new CoreAsset(
                resultCode == 0 && result.enabled,
                messageFor(resultCode, result),
                result);
    }

    public final synchronized RemoteStatus refreshStatus() {
        ensureConfigured();
        return readStatus();
    }

    public final synchronized CoreAsset disableRemoteAccess() {
        ensureConfigured();
        nativeDisableRemoteAccess();
        RemoteStatus result = readStatus();
        // Reported as stopped only if the server is neither enabled nor active after the disable
        // call.
        boolean stopped = !result.enabled && !result.active;
        return new CoreAsset(
                stopped, stopped ? "Remote SSH off" : "Remote SSH could not be stopped", result);
    }

    public final synchronized CoreAsset watchdogTick() {
        ensureConfigured();
        // Uninstalling Tailscale turns remote access off on the next tick.
        if (!isTailscaleInstalled()) {
            nativeDisableRemoteAccess();
            RemoteStatus result = readStatus();
            return new CoreAsset(
                    false, "Remote SSH off: Tailscale is not installed", result);
        }
        int status = nativeRemoteAccessWatchdogTick();
        RemoteStatus result = readStatus();
        // Watchdog codes 1 to 3 mean the server was switched off for that reason; any other code
        // reports the current status text.
        String message =
                status == 1
                        ? "Remote SSH off: idle timeout"
                        : status == 2
                        ? "Remote SSH off: Tailscale disconnected"
                        : status == 3
                        ? "Remote SSH off: server stopped"
                        : result.statusText();
        return new CoreAsset(result.enabled, message, result);
    }

    public final void ensureConfigured() {
        if (configured) return;
        // The mode string is fixed to "prefix-direct", unlike the local runtime service, which
        // takes its mode from its config.
        nativeConfigure(
                "prefix-direct",
                appContext.getApplicationInfo().nativeLibraryDir,
                appContext.getFilesDir().getAbsolutePath());
        configured = true;
    }

    public final RemoteStatus readStatus() {
        boolean enabled = "true".equals(nativeRemoteAccessValue("enabled"));
        boolean running = "true".equals(nativeRemoteAccessValue("running"));
        boolean tailscaleInstalled = isTailscaleInstalled();
        // The host is queried only when Tailscale is installed, and the command only when access
        // is enabled; otherwise they are empty.
        String host = tailscaleInstalled ? nativeRemoteAccessValue("host") : "";
        int port = parseIntOrZero(nativeRemoteAccessValue("port"));
        String user = nativeRemoteAccessValue("user");
        int keyCount = parseIntOrZero(nativeRemoteAccessValue("keyCount"));
        int activeClients = parseIntOrZero(nativeRemoteAccessValue("activeClients"));
        String command = enabled ? nativeRemoteAccessValue("command") : "";
        String authorizedKeys = nativeRemoteAccessValue("authorizedKeys");

        // 1 ready, 2 no Tailscale address, 3 no keys, 4 enabled but stopped,
        // 5 running, 6 running with clients.
        int state;
        // Checks run in order, so enabled states take precedence: for example enabled and running
        // with two clients gives 6, while a disabled server with no host gives 2 even if no keys
        // are saved.
        if (enabled && !running) state = 4;
        else if (enabled && activeClients > 0) state = 6;
        else if (enabled) state = 5;
        else if (host.isEmpty()) state = 2;
        else if (keyCount == 0) state = 3;
        else state = 1;
        return new RemoteStatus(
                state,
                enabled,
                running,
                host,
                port,
                user,
                keyCount,
                activeClients,
                command,
                authorizedKeys);
    }

    public final boolean isTailscaleInstalled() {
        try {
            // Package lookup for the Tailscale app; NameNotFoundException means it is absent.
            appContext.getPackageManager().getPackageInfo("com.tailscale.ipn", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private static int parseIntOrZero(String value) {
        try {
            // Negative values are clamped to 0, and null or non-numeric text, which parseInt
            // rejects, gives 0.
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Maps enable result codes to messages; code 1 and unknown codes fall to the generic failure
     * text, and 5 to 7 share one message.
     */
    public static String messageFor(int result, RemoteStatus status) {
        switch (result) {
            case 0:
                return status.hostName.isEmpty()
                        ? "Remote SSH on"
                        : "Remote SSH on: " + status.hostName;
            case 2:
                return "Add a laptop public key before turning on SSH";
            case 3:
                return "Connect Tailscale before turning on SSH";
            case 4:
                return "Remote SSH could not bind to the Tailscale address";
            case 5:
            case 6:
            case 7:
                return "The remote SSH server could not start";
            default:
                return "Remote SSH setup failed";
        }
    }

    /**
     * Maps native key-save result codes to messages; codes outside 0 to 7 report storage as
     * unavailable.
     */
    private static String keySaveMessage(int result) {
        switch (result) {
            case 0: return "Laptop public key saved";
            case 1: return "Paste at least one laptop public key";
            case 2: return "Public keys are too large";
            case 3: return "A public-key line is too long";
            case 4: return "Too many public keys";
            case 5: return "Only supported SSH public keys are accepted";
            case 6: return "The laptop public key is invalid";
            case 7: return "The laptop public key could not be saved";
            default: return "Remote SSH storage is unavailable";
        }
    }
}
