/*
 * Runs a browser sign-in with a PKCE S256 code challenge and then exchanges the returned code for
 * an access token. beginLogin creates a random verifier and state, commits them with a start time
 * to private preferences, and opens the login page in a browser. The redirect comes back through
 * onCreate or onNewIntent. There handleCallback checks it against the saved values and hands the
 * code and verifier to a BackgroundActionTask on the single-thread executor. exchangeCode POSTs
 * them as JSON and turns a valid reply into a DeliveryCursor.
 */
package com.dalrarix.wishware.alvilia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.EventQueue;
import app.claw.RuntimeDeployer;
import app.dispatch.DeliveryCursor;
import app.dispatch.NamedThreadFactory;
import app.alvilia.AlviliaLoginClickListener;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.OnboardingActivity;
import com.dalrarix.wishware.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlviliaLoginActivity extends Activity {
    /**
     * Must match what isAuthCallback accepts (scheme wishware, host auth, path /callback); it is
     * sent in both the login URL and the exchange body.
     */
    private static final String CALLBACK_URI = "wishware://auth/callback";
    private static final String CLIENT_ID = "wishware";
    private static final String EXCHANGE_URL = "https://login.example/auth/exchange";

    private static final String LOGIN_URL = "https://login.example/auth/login";

    /**
     * A 16 KiB cap, applied by readLimited to both success and error bodies.
     */
    private static final int MAX_RESPONSE_BYTES = 16_384;

    private static final String PREFERENCES = "wishware_alvilia_login";

    private static final String BEGIN_EXTRA = "wishware_alvilia_begin";

    /**
     * Accepts only the exact callback scheme, host and path, and rejects null; query and fragment
     * are checked later in handleCallback.
     */
    public static boolean isAuthCallback(Uri data) {
        return data != null
                && "wishware".equals(data.getScheme())
                && "auth".equals(data.getHost())
                && "/callback".equals(data.getPath());
    }

    /**
     * Hashes the verifier's ASCII bytes with SHA-256 and encodes the result as unpadded URL-safe
     * Base64, so the 32-byte digest becomes 43 characters. The digest is zeroed after encoding
     * either way.
     */
    public static String computeChallenge(String verifier) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        try {
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } finally {
            Arrays.fill(digest, (byte) 0);
        }
    }

    private static final String RETURN_TO_ONBOARDING_EXTRA = "wishware_alvilia_return_to_onboarding";

    /**
     * 10 * 60 * 1000 = 600000 ms, the longest time allowed between beginLogin and its callback.
     */
    private static final int STATE_MAX_AGE_MS = 10 * 60 * 1000;

    public static void startLogin(Activity activity) {
        Intent intent = new Intent(activity, AlviliaLoginActivity.class);
        intent.putExtra(BEGIN_EXTRA, true);
        // Only an OnboardingActivity caller gets true here, which later makes returnOrFinish
        // reopen onboarding.
        intent.putExtra(RETURN_TO_ONBOARDING_EXTRA, activity instanceof OnboardingActivity);
        activity.startActivity(intent);
    }

    /**
     * 32 random bytes encode to 43 characters (256 bits at 6 bits per character, rounded up),
     * which is the length handleCallback requires of the verifier.
     */
    public static String generateToken() {
        byte[] bytes = new byte[32];
        try {
            new SecureRandom().nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Reads to end of stream and closes it, throwing once the running total would pass
     * MAX_RESPONSE_BYTES. For example, with 16000 bytes held a 500-byte read makes 16500 and
     * fails, while exactly 16384 bytes is accepted.
     */
    public static byte[] readLimited(InputStream stream) throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count == 0) continue;
                if (out.size() + count > MAX_RESPONSE_BYTES) {
                    throw new IOException("ALVILIA_RESPONSE_TOO_LARGE");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * One named worker thread, so callback work runs off the UI thread one task at a time.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(7));

    public Button loginButton;

    /**
     * Set while a code exchange is pending; beginLogin and handleCallback return at once while it
     * is true.
     */
    public boolean busy;

    public ProgressBar progressBar;

    public boolean returnToOnboarding;

    public TextView statusView;

    public void beginLogin() {
        if (busy) return;
        try {
            String codeVerifier = generateToken();
            String state = generateToken();
            String codeChallenge = computeChallenge(codeVerifier);
            SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            // commit() writes synchronously and reports failure. The browser opens only after
            // state and verifier are saved, because the callback may reach a new instance that
            // reads them from these preferences.
            if (!prefs.edit()
                    .putString("state", state)
                    .putString("verifier", codeVerifier)
                    .putLong("started_at", System.currentTimeMillis())
                    .commit()) {
                showError(R.string.alvilia_login_state_failed);
                return;
            }
            Uri loginUri = Uri.parse(LOGIN_URL).buildUpon()
                    .appendQueryParameter("client_id", CLIENT_ID)
                    .appendQueryParameter("redirect_uri", CALLBACK_URI)
                    .appendQueryParameter("code_challenge", codeChallenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("state", state)
                    .build();
            // On test traffic the login URL also carries test=true.
            loginUri = RuntimeDeployer.isTestTraffic(getApplicationContext().getFilesDir())
                    ? loginUri.buildUpon().appendQueryParameter("test", "true").build()
                    : loginUri;
            statusView.setText(R.string.alvilia_login_browser);
            startActivity(new Intent(Intent.ACTION_VIEW, loginUri));
            EventQueue.getInstance().trackEvent("auth.started", "alvilia");
        } catch (ActivityNotFoundException e) {
            // Saved state is cleared on failure so no later callback can match a login that never
            // opened.
            clearLoginState();
            EventQueue.getInstance().trackEvent("auth.failed", "browser_missing");
            showError(R.string.alvilia_login_no_browser);
        } catch (NoSuchAlgorithmException e) {
            clearLoginState();
            showError(R.string.alvilia_login_state_failed);
        }
    }

    public void clearLoginState() {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().clear().commit();
    }

    public void handleCallback(Uri data) {
        if (busy) return;
        // Clearing the data first means later reads of getIntent() no longer return this callback
        // URI.
        getIntent().setData(null);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String expectedState = prefs.getString("state", "");
        String verifier = prefs.getString("verifier", "");
        // A missing start time reads as 0, which makes age the whole current epoch time, far
        // beyond STATE_MAX_AGE_MS, so the callback is rejected.
        long startedAt = prefs.getLong("started_at", 0L);
        String state = data.getQueryParameter("state");
        String code = data.getQueryParameter("code");
        long age = System.currentTimeMillis() - startedAt;
        // MessageDigest.isEqual compares in time that does not depend on where the arrays first
        // differ.
        boolean stateOk = expectedState != null && state != null
                && MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8));

        // Reject stale, mismatched or malformed callbacks before exchanging the code
        if (data.getFragment() != null || data.getQueryParameter("error") != null || age < 0 || age > STATE_MAX_AGE_MS
                || verifier.length() < 43 || !stateOk || code == null
                || !code.startsWith("mwc_") || code.length() < 32 || code.length() > 256) {
            // Every rejection clears the saved state so it can't be reused. Under the code bounds,
            // "mwc_" plus 28 more characters (32 in all) passes and 257 characters fails; a
            // negative age means the clock moved back.
            clearLoginState();
            EventQueue.getInstance().trackEvent("auth.failed", "callback_invalid");
            showError(R.string.alvilia_login_invalid_callback);
            return;
        }
        setBusy(true);
        statusView.setText(R.string.alvilia_login_finishing);
        // busy stays true, with the button disabled, while the mode 5 task runs with the checked
        // code and verifier.
        executor.execute(new BackgroundActionTask(this, code, verifier, 5));
    }

    public DeliveryCursor exchangeCode(String code, String verifier) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeDeployer.appendTestTrafficQuery(getApplicationContext().getFilesDir(), EXCHANGE_URL)).openConnection();
        // Redirects are not followed, so a 3xx reply counts as non-200 and fails the exchange.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("code_verifier", verifier);
            body.put("client_id", CLIENT_ID);
            body.put("redirect_uri", CALLBACK_URI);
        } catch (JSONException e) {
            throw new IOException("ALVILIA_EXCHANGE_REQUEST_INVALID", e);
        }
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        int responseCode;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // Disconnects if sending the body or reading the status fails, then rethrows the same
            // exception.
            connection.disconnect();
            throw e;
        }
        // On a non-200 response the error body is drained up to the limit and discarded, and read
        // errors are ignored. The caller only sees ALVILIA_EXCHANGE_FAILED.
        if (responseCode != 200) {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                try { readLimited(errorStream); } catch (IOException ignored) { }
            }
            connection.disconnect();
            throw new IOException("ALVILIA_EXCHANGE_FAILED");
        }
        String responseText;
        try {
            responseText = new String(readLimited(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            // Disconnects whether the read succeeds or throws, for example on a reply over 16384
            // bytes.
            connection.disconnect();
        }
        try {
            JSONObject response = new JSONObject(responseText);
            String tokenType = response.optString("token_type", "");
            String accessToken = response.optString("access_token", "");
            // Accepts only a token_type of exactly "Bearer" and an access token that starts with
            // "mw_" and has 32 to 256 characters; missing fields read as empty strings and so
            // fail.
            if (!"Bearer".equals(tokenType)
                || !accessToken.startsWith("mw_")
                || accessToken.length() < 32
                || accessToken.length() > 256) {
                throw new IOException("ALVILIA_EXCHANGE_RESPONSE_INVALID");
            }
            for (int index = 0; index < accessToken.length(); index++) {
                if (Character.isWhitespace(accessToken.charAt(index))
                    || Character.isISOControl(accessToken.charAt(index))) {
                    throw new IOException("ALVILIA_EXCHANGE_RESPONSE_INVALID");
                }
            }
            String rawAccountId = response.optString("flooflytics_id", "").trim();
            // The account id is optional. It is trimmed and kept only if it is "fl_" followed by
            // 10 to 64 ASCII letters or digits; otherwise it becomes empty, so "fl_" plus 9
            // characters gives "" without failing the exchange.
            String accountId = rawAccountId.matches("fl_[A-Za-z0-9]{10,64}") ? rawAccountId : "";
            return new DeliveryCursor(1, accessToken, accountId);
        } catch (JSONException e) {
            throw new IOException("ALVILIA_EXCHANGE_RESPONSE_INVALID", e);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing OnboardingActivity in the task instead of
     * stacking a new one, and the extra marks the login as succeeded.
     */
    public void returnOrFinish() {
        if (returnToOnboarding) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("wishware_alvilia_login_succeeded", true);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
    }

    /**
     * Errors always end the busy state so the login button works again.
     */
    public void showError(int messageResId) {
        setBusy(false);
        statusView.setText(messageResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alvilia_login);
        returnToOnboarding = getIntent().getBooleanExtra(RETURN_TO_ONBOARDING_EXTRA, false);
        statusView = findViewById(R.id.alvilia_login_status);
        progressBar = findViewById(R.id.alvilia_login_progress);
        loginButton = findViewById(R.id.alvilia_login_button);
        findViewById(R.id.alvilia_login_back).setOnClickListener(new AlviliaLoginClickListener(this, 0));
        loginButton.setOnClickListener(new AlviliaLoginClickListener(this, 1));
        // A callback URI takes priority over the begin flag; BEGIN_EXTRA is removed before
        // beginLogin so this intent cannot start a second login.
        if (isAuthCallback(getIntent().getData())) {
            handleCallback(getIntent().getData());
        } else if (getIntent().getBooleanExtra(BEGIN_EXTRA, false)) {
            getIntent().removeExtra(BEGIN_EXTRA);
            beginLogin();
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running exchange task and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one that handleCallback clears through getIntent().
        setIntent(intent);
        Uri data = intent.getData();
        if (isAuthCallback(data)) handleCallback(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventQueue.getInstance().trackEvent("screen.presented", "alvilia.login");
    }
}
