/*
 * Checks RuntimeDeployer against the test application's storage in three ways: a full deploy of
 * the runtime tree from the assets, recovery of a deployment cut off partway through its directory
 * renames, and conversion of the affairs file into app install records. Each test works under the
 * home directory from fclawHome, resolved once at construction. Between calls it writes or edits
 * files there, to show what the deployer keeps, restores or derives.
 */
package app.claw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimeDeployTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File home = RuntimeDeployer.fclawHome(context);

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deploysTheRuntimeTreeFromTheAssets() throws Exception {
        RuntimeDeployer.deployRuntime(context);

        // The paths span the top-level parts the deploy writes: actions, floops, app, config and
        // the identity marker.
        for (String path : new String[] {"actions/core/manage_blackwall_codex/prompt.md",
                "floops/wishware/loop.json", "app/tokenwatch/index.html", "config/floofclaw_config.json",
                "config/llm_registry.json", ".wishware-deployment-identity"}) {
            assertTrue(path, new File(home, path).isFile());
        }
        try (InputStream asset = context.getAssets().open("wishware/runtime/fclaw")) {
            // The fclaw binary must be a byte-for-byte copy of its asset, wherever fclawBinary
            // places it.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(RuntimeDeployer.fclawBinary(context).toPath()));
        }
        // The edit tool is checked under the files directory's home/bin rather than under home.
        assertTrue(new File(context.getFilesDir(), "home/bin/edit").isFile());
        // Sixty-four lowercase hex characters are 32 bytes written as hex.
        assertTrue(read(new File(home, "secrets/endpoint:local_client_api")).matches("[0-9a-f]{64}"));
        // Without a stored endpoint key the manager profiles run on the mock provider.
        String profiles = read(new File(home, "config/model_profiles.json"));
        assertTrue(profiles.contains("wishware_manager") && profiles.contains("\"mock\""));
        // The filtered list covers only names at the top level of home, where no .candidate or
        // .previous entry may remain after a deploy.
        assertEquals(0, home.list((directory, name) -> name.endsWith(".candidate") || name.endsWith(".previous")).length);
    }

    @Test
    public void anInterruptedDeploymentIsRestoredAndRedeployedKeepingTheConfig() throws Exception {
        RuntimeDeployer.deployRuntime(context);
        File config = new File(home, "config/floofclaw_config.json");
        // The config is edited as a user would edit it: the irc channel is removed and
        // affairs.cross_context_read is turned on.
        JSONObject edited = new JSONObject(read(config));
        edited.getJSONObject("channels").remove("irc");
        edited.getJSONObject("affairs").put("cross_context_read", true);
        Files.write(config.toPath(), edited.toString().getBytes(StandardCharsets.UTF_8));
        // Stopped between the renames: actions moved aside, a floops candidate left, identity stale.
        File previous = new File(home, ".wishware-actions.previous");
        // Moving actions to .wishware-actions.previous leaves no live actions directory, and the
        // empty floops candidate sits beside it.
        Files.move(new File(home, "actions").toPath(), previous.toPath());
        File candidate = new File(home, ".wishware-floops.candidate");
        assertTrue(candidate.mkdirs());
        Files.write(new File(home, ".wishware-deployment-identity").toPath(), "schema=0\n".getBytes());

        RuntimeDeployer.deployRuntime(context);

        // After the redeploy, actions is back in place and both leftovers are gone.
        assertTrue(new File(home, "actions/core/manage_blackwall_codex/action.json").isFile());
        assertFalse(previous.exists());
        assertFalse(candidate.exists());
        // The user's cross_context_read edit survives, while the removed irc channel comes back
        // present but disabled.
        JSONObject kept = new JSONObject(read(config));
        assertTrue(kept.getJSONObject("affairs").getBoolean("cross_context_read"));
        assertFalse(kept.getJSONObject("channels").getJSONObject("irc").getBoolean("enabled"));
    }

    @Test
    public void affairsBecomeAppRecordsNewestFirstWithUninstalls() throws Exception {
        File affairs = new File(home, "workspace/memory/state/affairs.json");
        assertTrue(affairs.getParentFile().mkdirs());
        // The doubled backslashes become \n escapes inside the JSON string, so the parsed note has
        // one wishware field per line, describing a finished install of com.example.one.
        String complete = "wishware.kind: app\\nwishware.snapshot_version: 1\\nwishware.project_id: p1\\n"
                + "wishware.package_name: com.example.one\\nwishware.install_state: installed\\nwishware.event: installed";
        // There are three affairs: a1 with that full note, b2 with only kind and project id, and
        // c3 with a plain note and an empty timestamp.
        Files.write(affairs.toPath(), ("{\"affairs\":["
                + "{\"affair_id\":\"a1\",\"manage\":\"one\",\"updated_ms\":100,\"notes\":[{\"ts\":\"2025-01-01T00:00:00Z\",\"text\":\"" + complete + "\"}]},"
                + "{\"affair_id\":\"b2\",\"manage\":\"two\",\"updated_ms\":200,\"notes\":[{\"ts\":\"2025-01-02T00:00:00Z\",\"text\":\"wishware.kind: app\\nwishware.project_id: p2\"}]},"
                + "{\"affair_id\":\"c3\",\"manage\":\"chat\",\"updated_ms\":300,\"notes\":[{\"ts\":\"\",\"text\":\"plain note\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // An uninstall of com.example.one is recorded at a fixed epoch-millisecond time before the
        // affairs are read.
        RuntimeDeployer.recordUninstall(context, "com.example.one", 1767225600000L);

        List<AppInstallRecord> records = RuntimeDeployer.readAffairs(context);

        // Only the two notes with wishware.kind: app become records, so c3 is left out. Records
        // come newest first by updated_ms, which puts b2 at 200 ahead of a1 at 100.
        assertEquals(2, records.size());
        AppInstallRecord incomplete = records.get(0);
        // b2 has no package_name, and its record carries the affair id b2 as packageName; it is
        // marked uninstalled with no installState.
        assertEquals("b2", incomplete.packageName);
        assertTrue(incomplete.uninstalled);
        assertNull(incomplete.installState);
        AppInstallRecord app = records.get(1);
        assertEquals("com.example.one", app.installState.packageName);
        assertEquals("2026-01-01T00:00:00Z", app.uninstalledAt);
        // Events run newest first, with the recorded uninstall ahead of the installed event from
        // the note, and statusLabel is built from the uninstall time.
        assertEquals("uninstalled", ((StatusMessage) app.events.get(0)).code);
        assertEquals("installed", ((StatusMessage) app.events.get(1)).code);
        assertEquals("Uninstalled on 2026-01-01", app.statusLabel());
    }
}
