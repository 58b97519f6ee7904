package app.claw;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores the sections of floofclaw_config.json that the product config expects but never
 * creates: gateway and channels.ws, and the external channels irc and discord, disabled.
 * Sections that exist are left as they are.
 */
public abstract class ConfigRepair {
    public static void apply(File fclawHome) throws IOException {
        File configFile = new File(fclawHome, "config/floofclaw_config.json");
        try {
            JSONObject config = new JSONObject(RuntimeDeployer.readTextIfPresent(configFile));
            boolean changed = config.optJSONObject("gateway") == null
                    || config.optJSONObject("channels") == null;
            JSONObject channels = section(config, "channels");
            section(config, "gateway");
            for (String id : new String[] {"ws", "irc", "discord"}) {
                if (channels.optJSONObject(id) != null) continue;
                JSONObject channel = section(channels, id);
                if (!"ws".equals(id)) channel.put("enabled", false);
                changed = true;
            }
            // Unchanged configs are not rewritten.
            if (changed) RuntimeDeployer.writeTextSynced(configFile, config.toString(2) + "\n");
        } catch (JSONException error) {
            // Reported as validateConfigDir does, so the supervisor waits for the user.
            throw new IOException("FLOOFCLAW_START_CONFIG_INVALID: floofclaw_config.json: "
                    + "FLOOFCLAW_CONFIG_JSON_INVALID", error);
        }
    }

    private static JSONObject section(JSONObject parent, String key) throws JSONException {
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }
}
