/*
 * Settings screen that inflates one of two layouts, chosen by the "wishware_settings_advanced"
 * intent extra. The general layout shows account, update, version and visual-tricks controls. The
 * advanced layout shows the speech key status, the heart switch and SSH remote access. Clicks go
 * to SettingsClickListener with an integer code per control. Background jobs run on one
 * single-thread executor, and SettingsPollTask refreshes are posted to a main-thread handler from
 * onResume and removed in onPause. SSH state arrives through onSshUpdate, which feeds
 * applySshState, which ends in refreshSshKeyState. Views of the layout not in use stay null, so
 * methods for the other mode must not touch them.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.analytics.EventQueue;
import app.assets.CoreAsset;
import assets.Ordinals;
import app.config.AppPrefs;
import app.dispatch.ActionRunnable;
import app.alvilia.AlviliaClient;
import app.ui.RemoteStatus;
import app.update.UpdateManager;

import com.dalrarix.wishware.terminal.RemoteAccessController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SettingsActivity extends Activity {
	/**
	 * One worker thread, so submitted jobs run one at a time in submission order. shutdownNow in
	 * onDestroy stops it.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Poll task for the advanced layout (mode 0); the general layout uses generalRefresh (mode 1).
	 */
	public final SettingsPollTask advancedRefresh = new SettingsPollTask(this, 0);
	public final SettingsPollTask generalRefresh = new SettingsPollTask(this, 1);
	public AppPrefs advancedPrefs;
	public RemoteAccessController remoteAccess;
	public TextView whisperStatus;
	public TextView saveStatus;
	public EditText whisperInput;
	public Button whisperSaveButton;
	public Button whisperClearButton;
	public Switch heartSwitch;
	public Switch visualTricksSwitch;
	public TextView sshStatus;
	public EditText sshPublicKey;
	public TextView sshCommand;
	public TextView sshFeedback;
	public TextView sshKeyStatus;
	public Button sshToggleButton;
	public Button sshCopyButton;
	public Button sshTailscaleButton;
	public Button sshKeySaveButton;
	public TextView accountName;
	public TextView accountEmail;
	public TextView accountStatus;
	public TextView accountMana;
	public Button accountAction;
	public Button buyManaButton;
	public TextView updateStatus;
	public Button updateAction;
	public AppPrefs generalPrefs;
	public RemoteStatus sshState;
	/**
	 * Set after the first SSH state fills the key field, so later updates do not overwrite what
	 * the user is typing.
	 */
	public boolean keyLoaded;
	/**
	 * While true, the SSH buttons and the key field stay disabled; onSshUpdate clears it.
	 */
	public boolean busy;
	/**
	 * Makes onSshUpdate submit SettingsBackgroundTask(3) only once per activity instance.
	 */
	public boolean remoteStarted;
	public boolean resumed;
	/**
	 * Last key reported by the server state (its userName); refreshSshKeyState compares the input
	 * against it.
	 */
	public String savedPublicKey = "";
	public boolean advancedMode;

	@Override public final void onCreate(Bundle state) {
		super.onCreate(state);
		// Missing extra means the general layout.
		advancedMode = getIntent().getBooleanExtra("wishware_settings_advanced", false);
		generalPrefs = new AppPrefs(this);
		setContentView(advancedMode ? R.layout.activity_app_settings : R.layout.activity_wishware_settings);
		if (!advancedMode) {
			accountName = findViewById(R.id.settings_account_name);
			accountEmail = findViewById(R.id.settings_account_email);
			accountStatus = findViewById(R.id.settings_account_status);
			accountMana = findViewById(R.id.settings_account_mana);
			accountAction = findViewById(R.id.settings_account_action);
			buyManaButton = findViewById(R.id.settings_buy_mana);
			updateStatus = findViewById(R.id.app_settings_update_status);
			updateAction = findViewById(R.id.app_settings_update_action);
			visualTricksSwitch = findViewById(R.id.app_settings_dope_visual_tricks);
			findViewById(R.id.app_settings_back).setOnClickListener(new SettingsClickListener(this, 9));
			findViewById(R.id.nav_settings).setSelected(true);
			findViewById(R.id.nav_home).setOnClickListener(new SettingsClickListener(this, 15));
			findViewById(R.id.nav_chat).setOnClickListener(new SettingsClickListener(this, 16));
			findViewById(R.id.settings_advanced_options).setOnClickListener(new SettingsClickListener(this, 17));
			findViewById(R.id.app_settings_about_visit).setOnClickListener(new SettingsClickListener(this, 18));
			updateAction.setOnClickListener(new SettingsClickListener(this, 19));
			accountAction.setOnClickListener(new SettingsClickListener(this, 20));
			buyManaButton.setOnClickListener(new SettingsClickListener(this, 21));
			// Ripple effects default to on when the preference was never written.
			visualTricksSwitch.setChecked(generalPrefs.prefs.getBoolean("submit_ripple_enabled", true));
			visualTricksSwitch.setOnCheckedChangeListener(new RippleToggleListener(this, 1));
			// Fallback values, kept when the package lookup fails or versionName is null or blank.
			String displayVersion = "0.1.76"; long build = 76L;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (packageInfo.versionName != null && !packageInfo.versionName.trim().isEmpty()) displayVersion = packageInfo.versionName;
				// Build comes from the long version code whenever the lookup succeeds, even if the
				// name fell back.
				build = packageInfo.getLongVersionCode();
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			((TextView) findViewById(R.id.app_settings_about_version)).setText(getString(R.string.app_settings_about_version, displayVersion));
			((TextView) findViewById(R.id.app_settings_about_build)).setText(getString(R.string.app_settings_about_build, build));
			refreshUpdateStatus();
			AlviliaClient client = new AlviliaClient(this);
			// Account data loads in the background through ActionRunnable mode 5; onResume submits
			// the same job again.
			executor.execute(new ActionRunnable(this, client, 5));
			// Returning here leaves every advanced-layout field null, including advancedPrefs and
			// remoteAccess.
			return;
		}
		advancedPrefs = new AppPrefs((Activity) this);
		remoteAccess = new RemoteAccessController(this);
		whisperStatus = findViewById(R.id.app_settings_whisper_status);
		saveStatus = findViewById(R.id.app_settings_save_status);
		whisperInput = findViewById(R.id.app_settings_whisper_input);
		whisperSaveButton = findViewById(R.id.app_settings_whisper_save);
		whisperClearButton = findViewById(R.id.app_settings_whisper_clear);
		heartSwitch = findViewById(R.id.app_settings_heart);
		sshStatus = findViewById(R.id.app_settings_ssh_status);
		sshPublicKey = findViewById(R.id.app_settings_ssh_public_key);
		sshCommand = findViewById(R.id.app_settings_ssh_command);
		sshFeedback = findViewById(R.id.app_settings_ssh_feedback);
		sshKeyStatus = findViewById(R.id.app_settings_ssh_key_status);
		sshToggleButton = findViewById(R.id.app_settings_ssh_toggle);
		sshCopyButton = findViewById(R.id.app_settings_ssh_copy);
		sshTailscaleButton = findViewById(R.id.app_settings_ssh_tailscale);
		sshKeySaveButton = findViewById(R.id.app_settings_ssh_key_save);

		findViewById(R.id.app_settings_back).setOnClickListener(new SettingsClickListener(this, 0));
		findViewById(R.id.nav_settings).setSelected(true);
		findViewById(R.id.nav_settings).setOnClickListener(new SettingsClickListener(this, 5));
		findViewById(R.id.nav_home).setOnClickListener(new SettingsClickListener(this, 6));
		findViewById(R.id.nav_chat).setOnClickListener(new SettingsClickListener(this, 7));
		findViewById(R.id.app_settings_open_terminal).setOnClickListener(new SettingsClickListener(this, 8));
		whisperSaveButton.setOnClickListener(new SettingsClickListener(this, 10));
		whisperClearButton.setOnClickListener(new SettingsClickListener(this, 11));
		sshToggleButton.setOnClickListener(new SettingsClickListener(this, 12));
		sshCopyButton.setOnClickListener(new SettingsClickListener(this, 13));
		sshTailscaleButton.setOnClickListener(new SettingsClickListener(this, 14));
		// Click codes 1 to 4 and 10 to 14 belong to the advanced layout; 0 is its back button and
		// 5 to 8 its navigation.
		sshKeySaveButton.setOnClickListener(new SettingsClickListener(this, 1));
		findViewById(R.id.app_settings_ssh_setup_new_copy).setOnClickListener(new SettingsClickListener(this, 2));
		findViewById(R.id.app_settings_ssh_setup_copy_copy).setOnClickListener(new SettingsClickListener(this, 3));
		findViewById(R.id.app_settings_ssh_setup_show_copy).setOnClickListener(new SettingsClickListener(this, 4));
		// Key edits go to InputTextWatcher, so the key state can be refreshed as the user types.
		sshPublicKey.addTextChangedListener(new InputTextWatcher(this, 0));
		// Heart mode defaults to off.
		heartSwitch.setChecked(advancedPrefs.prefs.getBoolean("add_more_heart", false));
		heartSwitch.setOnCheckedChangeListener(new RippleToggleListener(this, 0));
		refreshWhisperKey();
	}

	@Override public final void onResume() {
		// The event is tracked on every resume in both modes.
		super.onResume(); resumed = true; EventQueue.getInstance().trackEvent("screen.presented", "settings");
		// Removing pending callbacks before the immediate run keeps a scheduled poll from running
		// alongside it.
		if (advancedMode && advancedPrefs != null) { refreshWhisperKey(); handler.removeCallbacks(advancedRefresh); advancedRefresh.run(); }
		else if (!advancedMode && accountAction != null) {
			AlviliaClient client = new AlviliaClient(this);
			executor.execute(new ActionRunnable(this, client, 5));
			// Status 6 is the state WishwareApplication reports as needing install permission. If
			// that permission is now granted, SettingsActionTask(…, true, 4) runs on the update
			// worker with the application context, so it does not hold this activity.
			if (UpdateManager.storage(this).loadState().status == 6 && getPackageManager().canRequestPackageInstalls()) { Context appContext = getApplicationContext(); UpdateManager.worker.execute(new SettingsActionTask(appContext, true, 4)); }
			handler.removeCallbacks(generalRefresh); generalRefresh.run();
		}
	}

	/**
	 * Both poll chains are cancelled so nothing refreshes the screen while it is paused.
	 */
	@Override public final void onPause() { resumed = false; handler.removeCallbacks(advancedRefresh); handler.removeCallbacks(generalRefresh); super.onPause(); }
	/**
	 * removeCallbacksAndMessages(null) drops every pending post on the handler; shutdownNow
	 * interrupts any running job.
	 */
	@Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy(); }

	/**
	 * Maps the stored update status ordinal to a status string, a button label and whether the
	 * button is enabled. Example: ordinal 4 gives "ready", label Install, enabled; ordinals 1, 3,
	 * 6 and 7 leave the button disabled with the Check label.
	 */
	public final void refreshUpdateStatus() {
		// Both views exist only in the general layout, so in advanced mode this does nothing.
		if (updateStatus == null || updateAction == null) return;
		int status = Ordinals.ordinal(UpdateManager.storage(this).loadState().status); int value; int label = R.string.update_action_check; boolean enabled = false;
		switch (status) {
			case 1: value = R.string.update_status_checking; break;
			case 2: value = R.string.update_status_current; enabled = true; break;
			case 3: value = R.string.update_status_downloading; break;
			case 4: value = R.string.update_status_ready; label = R.string.update_action_install; enabled = true; break;
			case 5: value = R.string.update_status_permission; label = R.string.update_action_allow; enabled = true; break;
			case 6: case 7: value = R.string.update_status_confirmation; break;
			case 8: value = R.string.update_status_installed; enabled = true; break;
			case 9: value = R.string.update_status_failed; label = R.string.update_action_retry; enabled = true; break;
			default: value = R.string.update_status_idle; enabled = true; break;
		}
		updateStatus.setText(value); updateAction.setText(label); updateAction.setEnabled(enabled);
	}

	/**
	 * Called with a result whose assetPath is the feedback text and whose targetPath is the
	 * RemoteStatus.
	 */
	public final void onSshUpdate(CoreAsset result) {
		busy = false; sshFeedback.setText(result.assetPath); applySshState((RemoteStatus) result.targetPath);
		// Starts SettingsBackgroundTask(3) only after the first SSH update, and only in advanced
		// mode, where remoteAccess is set.
		if (!remoteStarted && remoteAccess != null) { remoteStarted = true; executor.execute(new SettingsBackgroundTask(this, 3)); }
	}

	/**
	 * A key counts as configured when the stored groq_api_key is non-empty after trimming. The
	 * clear button is shown and enabled only then. Reads advancedPrefs, so it is for the advanced
	 * layout only.
	 */
	public final void refreshWhisperKey() {
		boolean configured = !advancedPrefs.prefs.getString("groq_api_key", "").trim().isEmpty();
		whisperStatus.setText(configured ? R.string.app_settings_key_present : R.string.app_settings_key_missing);
		whisperStatus.setTextColor(getColor(configured ? R.color.floof_success : R.color.chat_muted));
		whisperClearButton.setVisibility(configured ? View.VISIBLE : View.GONE);
		whisperClearButton.setEnabled(configured);
	}

	/**
	 * Disables the editing controls while a save runs. When saving ends, the clear button comes
	 * back only if a key is stored, and saveStatus keeps whatever text it has.
	 */
	public final void setSaving(boolean saving) {
		whisperSaveButton.setEnabled(!saving);
		whisperClearButton.setEnabled(!saving && !advancedPrefs.prefs.getString("groq_api_key", "").trim().isEmpty());
		heartSwitch.setEnabled(!saving);
		if (visualTricksSwitch != null) visualTricksSwitch.setEnabled(!saving);
		if (saving) saveStatus.setText(R.string.app_settings_saving);
	}

	public final void refreshSshKeyState() {
		// Guards against the general layout, where these views are null.
		if (sshKeyStatus == null || sshKeySaveButton == null || sshPublicKey == null) return;
		// Both sides are normalized, so differences in line endings, blank lines or comment lines
		// do not make a key look unsaved.
		String inputKey = normalizeKey(sshPublicKey.getText().toString());
		String currentKey = normalizeKey(savedPublicKey);
		// The key counts as secured on the server when a state exists, maxClients is above zero
		// and a saved key is present.
		boolean secured = sshState != null && sshState.maxClients > 0 && !currentKey.isEmpty();
		boolean currentKeyMatchesServer = secured && inputKey.equals(currentKey);
		if (currentKeyMatchesServer) {
			sshKeyStatus.setText(R.string.app_settings_ssh_key_saved_status);
			sshKeyStatus.setTextColor(getColor(R.color.floof_success));
		} else if (!inputKey.isEmpty() || secured) {
			sshKeyStatus.setText(R.string.app_settings_ssh_key_unsaved);
			sshKeyStatus.setTextColor(getColor(R.color.chat_muted));
		} else {
			sshKeyStatus.setText(R.string.app_settings_ssh_key_none);
			sshKeyStatus.setTextColor(getColor(R.color.chat_muted));
		}
		boolean running = sshState != null && sshState.enabled;
		// Save needs a non-empty input that differs from the saved key, and the server must be
		// stopped and not busy.
		sshKeySaveButton.setEnabled(!busy && !running && !inputKey.isEmpty()
				&& !currentKeyMatchesServer);
		// A running server can always be turned off. Turning on needs an address and an input that
		// matches the saved key. The toggle is left as it is while no state has arrived.
		if (sshState != null) sshToggleButton.setEnabled(!busy && (running
				|| (!sshState.address.isEmpty() && currentKeyMatchesServer)));
	}

	/**
	 * Stores the state and redraws the SSH section. userName holds the saved public key and
	 * hostName the connect command, which is empty when unavailable.
	 */
	public final void applySshState(RemoteStatus state) {
		sshState = state; savedPublicKey = state.userName; boolean enabled = state.enabled; String connectCommand = state.hostName;
		if (!keyLoaded) { sshPublicKey.setText(state.userName); keyLoaded = true; }
		sshStatus.setTextColor(getColor(R.color.chat_muted));
		// Ordinal 4 shows on, 5 shows connected with clientCount (singular text for exactly 1), 3
		// starting, 1 Tailscale needed, 2 key needed, and anything else off.
		switch (Ordinals.ordinal(state.state)) {
			case 4: sshStatus.setText(R.string.app_settings_ssh_status_on); sshStatus.setTextColor(getColor(R.color.floof_success)); break;
			case 5: sshStatus.setText(getString(state.clientCount == 1 ? R.string.app_settings_ssh_status_connected_one : R.string.app_settings_ssh_status_connected_many, state.clientCount)); sshStatus.setTextColor(getColor(R.color.floof_success)); break;
			case 3: sshStatus.setText(R.string.app_settings_ssh_status_starting); break;
			case 1: sshStatus.setText(R.string.app_settings_ssh_status_tailscale); break;
			case 2: sshStatus.setText(R.string.app_settings_ssh_status_key); break;
			default: sshStatus.setText(R.string.app_settings_ssh_status_off); break;
		}
		sshCommand.setText(connectCommand.isEmpty() ? getString(R.string.app_settings_ssh_command_unavailable) : connectCommand);
		sshToggleButton.setText(enabled ? R.string.app_settings_ssh_turn_off : R.string.app_settings_ssh_turn_on);
		sshCopyButton.setEnabled(!busy && !connectCommand.isEmpty());
		// The Tailscale button appears only when SSH is off and there is no address.
		sshTailscaleButton.setVisibility(!enabled && state.address.isEmpty() ? View.VISIBLE : View.GONE);
		int tailscaleText = R.string.app_settings_ssh_install_tailscale;
		// If the package lookup succeeds, the label offers to open the Tailscale app instead of
		// installing it.
		try { getPackageManager().getPackageInfo("com.tailscale.ipn", 0); tailscaleText = R.string.app_settings_ssh_open_tailscale; } catch (PackageManager.NameNotFoundException ignored) {}
		sshTailscaleButton.setText(tailscaleText);
		// The key can be edited only while SSH is off and nothing is pending.
		sshPublicKey.setEnabled(!busy && !enabled); refreshSshKeyState();
	}

	/** Joins the trimmed lines of a key, dropping empty lines and lines starting with '#'. */
	public static String normalizeKey(String key) {
		if (key == null) return "";
		StringBuilder normalized = new StringBuilder();
		// CRLF and lone CR both become LF before the split. Example: "  ssh-ed25519 AAA\r\n#
		// note\r\n\r\n" gives "ssh-ed25519 AAA".
		for (String line : key.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				// The separator goes only between kept lines, so the result has no leading or
				// trailing newline.
				if (normalized.length() > 0) normalized.append('\n');
				normalized.append(line);
			}
		}
		return normalized.toString();
	}

}
