/*
 * Tests the traffic-mode broadcasts end to end. send delivers a GET or SET action as an ordered
 * broadcast and returns the final result code and data. The test checks that switching to test
 * mode rewrites the provider URL in the deployed LLM registry and adds a query-parameter table to
 * the agent config, and that "default" undoes both. The runtime is deployed first because the
 * registry it reads lives under the deployed home.
 */
package com.dalrarix.wishware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.claw.RuntimeDeployer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrafficModeReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends the broadcast as adb does and returns the final result code and data. */
    private String[] send(String action, String mode) throws InterruptedException {
        // setPackage keeps delivery to this app's own receivers; a null mode sends no extra at
        // all, which GET relies on.
        Intent intent = new Intent("com.dalrarix.wishware." + action).setPackage(context.getPackageName());
        if (mode != null) intent.putExtra("mode", mode);
        String[] result = new String[2];
        // The anonymous receiver is the final receiver of the ordered broadcast, so it sees the
        // code and data left by the app's receiver. The initial code -1 with null data means a
        // null result[1] still marks "not finished".
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent received) {
                result[0] = Integer.toString(getResultCode());
                result[1] = getResultData();
            }
        }, null, -1, null, null);
        // SET finishes on its own thread.
        for (int i = 0; i < 1000 && result[1] == null; i++) {
            // Each round idles the main looper so the final receiver can run once the app's
            // receiver completes. 1000 rounds of 10 ms allow about 10 s, after which the result is
            // returned even if it is still null.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the url of the first providers entry whose id is wishware, or null when no entry
     * matches.
     */
    private static String providerUrl(File registry) throws Exception {
        JSONArray providers = new JSONObject(read(registry)).getJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            if ("wishware".equals(providers.getJSONObject(i).optString("id"))) return providers.getJSONObject(i).getString("url");
        }
        return null;
    }

    @Test
    public void setThenGetRoundTripsAndReappliesTheTrafficMode() throws Exception {
        RuntimeDeployer.deployRuntime(context);
        File registry = new File(RuntimeDeployer.fclawHome(context), "config/llm_registry.json");
        // A config naming the alvilia provider is seeded so that the SET has a file to add the
        // query_params table to, and "default" has one to restore.
        File codex = new File(context.getFilesDir(), "home/.codex/alvilia.config.toml");
        assertTrue(codex.getParentFile().mkdirs());
        Files.write(codex.toPath(), "model_provider = \"alvilia\"\n".getBytes(StandardCharsets.UTF_8));

        // Result data reads test=<bool>;source=<origin>; before any SET the build default applies.
        assertArrayEquals(new String[] {"0", "test=false;source=build-default"}, send("GET_TRAFFIC_MODE", null));
        assertArrayEquals(new String[] {"0", "test=true;source=adb-override"}, send("SET_TRAFFIC_MODE", "test"));
        assertArrayEquals(new String[] {"0", "test=true;source=adb-override"}, send("GET_TRAFFIC_MODE", null));
        assertEquals("https://gateway.example/v1/responses?test=true", providerUrl(registry));
        assertTrue(read(codex).contains("[model_providers.alvilia.query_params]"));

        // An unknown mode is refused with result code 1 and an error token instead of a state
        // line.
        assertArrayEquals(new String[] {"1", "error=WISHWARE_TRAFFIC_MODE_INVALID"}, send("SET_TRAFFIC_MODE", "staging"));
        // "default" drops the override. The URL loses its ?test=true and the codex file returns
        // exactly to its seeded text.
        assertArrayEquals(new String[] {"0", "test=false;source=build-default"}, send("SET_TRAFFIC_MODE", "default"));
        assertEquals("https://gateway.example/v1/responses", providerUrl(registry));
        assertEquals("model_provider = \"alvilia\"\n", read(codex));
    }
}
