/*
 * Maps each file name and dotted path in three JSON configuration files to a SettingInfo holding
 * its label, help text and constraints. A static initializer fills a shared registry once, when
 * the class is initialized. It does so through helper methods that differ only in the SettingInfo
 * fields they set. getSetting looks a key up and, when nothing is registered, builds a generic
 * SettingInfo from the path itself, so it never returns null.
 */
package app.claw;

import app.assets.TextSanitizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public abstract class SettingsCatalog {
    /**
     * Keyed by file name, a colon and the path, e.g. "llm_registry.json:providers[].limits.rpm".
     * This means the same path in two files, such as version, gets two separate entries.
     */
    public static final HashMap<String, SettingInfo> registry = new HashMap<>();

    static {
        // Paths use dots for nested objects and "[]" for each element of an array, so
        // profiles[].prefer[] is each entry of the prefer array inside each profile. Keys starting
        // with an underscore are registered as upstream, which matches the fallback rule in
        // getSetting.
        registerUpstreamSetting("floofclaw_config.json", "_comment",
                "Configuration note",
                "Upstream explanatory text. FloofClaw ignores keys that begin with an underscore.");
        registerSetting("floofclaw_config.json", "bot_name", "Bot name",
                "User-facing FloofClaw name and gateway process label.");
        registerSetting("floofclaw_config.json", "default_floop", "Default floop",
                "Floop used when a normal command does not pass --floop.");
        registerSetting("floofclaw_config.json", "affairs.cross_context_read",
                "Read affairs across contexts",
                "Allows agents to see active affairs from other conversation contexts.");
        registerSetting("floofclaw_config.json", "gateway.host", "Gateway host",
                "Local bind address for the FloofClaw gateway listener.");
        // 1 to 65535 is the valid TCP port range, so 0 is excluded.
        registerRangedSetting("floofclaw_config.json", "gateway.port", "Gateway port",
                "Local TCP port for the FloofClaw gateway.", 1L, 65535L);
        registerSetting("floofclaw_config.json", "channels.ws.enabled",
                "Enable local WebSocket channel",
                "Starts FloofClaw's local WebSocket adapter with the gateway.");
        registerSetting("floofclaw_config.json", "channels.ws.path", "WebSocket path",
                "HTTP path used for the local WebSocket upgrade.");
        registerSetting("floofclaw_config.json", "channels.discord.enabled",
                "Enable Discord", "Connects the Discord adapter at gateway start.");
        registerSetting("floofclaw_config.json", "channels.discord.allow_bots",
                "Allow Discord bots", "Accept messages authored by other bots.");
        registerSetting("floofclaw_config.json", "channels.discord.allow_dms",
                "Allow Discord DMs", "Accept direct messages sent to the bot.");
        registerSetting("floofclaw_config.json",
                "channels.discord.allowed_channel_ids[]", "Allowed channel ID",
                "Discord guild channel the bot may read and answer in.");
        registerSetting("floofclaw_config.json", "channels.discord.debug",
                "Discord debug logging",
                "Print additional adapter diagnostics to the gateway log.");
        registerSetting("floofclaw_config.json", "channels.discord.guild_id",
                "Discord guild ID", "Discord server ID from Developer Mode.");
        registerSetting("floofclaw_config.json", "channels.discord.home_channel_id",
                "Discord home channel", "Destination for proactive Discord messages.");
        registerSetting("floofclaw_config.json", "channels.discord.require_mention_in_guild",
                "Require Discord mention", "Require a bot mention for guild messages.");
        registerSetting("floofclaw_config.json", "channels.discord.token_key",
                "Discord token key", "Auth-store endpoint name, never the token value.");
        registerSetting("floofclaw_config.json", "channels.irc.enabled", "Enable IRC",
                "Connects the IRC adapter at gateway start.");
        registerSetting("floofclaw_config.json", "channels.irc.join[]", "IRC channel",
                "IRC channel to join after registration.");
        registerSetting("floofclaw_config.json", "channels.irc.nick", "IRC nickname",
                "Nickname shown in IRC.");
        registerSetting("floofclaw_config.json", "channels.irc.ops_channel",
                "IRC operations channel",
                "Default IRC destination for proactive messages.");
        registerRangedSetting("floofclaw_config.json", "channels.irc.port", "IRC port",
                "Use the port documented by the IRC network.", 1L, 65535L);
        registerSetting("floofclaw_config.json", "channels.irc.realname",
                "IRC real name", "Real-name field shown by IRC WHOIS.");
        registerSetting("floofclaw_config.json", "channels.irc.require_mention_in_channel",
                "Require IRC mention", "Require the bot nickname in channel messages.");
        registerSetting("floofclaw_config.json", "channels.irc.server", "IRC server",
                "IRC server hostname.");
        registerSetting("floofclaw_config.json", "channels.irc.tls", "IRC TLS",
                "Encrypt the IRC connection.");
        registerSetting("floofclaw_config.json", "channels.irc.username", "IRC username",
                "IRC registration username.");

        registerUpstreamSetting("model_profiles.json", "_protocol_note",
                "Protocol note",
                "Upstream explanatory text; provider kind currently selects the wire format.");
        // version is marked upstream explicitly. Without a registration, getSetting would treat it
        // as an editable setting because it has no leading underscore.
        registerUpstreamSetting("model_profiles.json", "version", "Schema version",
                "FloofClaw model-profile schema version.");
        registerSetting("model_profiles.json", "profiles[].id", "Profile ID",
                "Stable name referenced by an LLM agent's model.ref.");
        registerSetting("model_profiles.json", "profiles[].provider",
                "Provider ID", "Provider entry selected from llm_registry.json.");
        registerSetting("model_profiles.json", "profiles[].model", "Model ID",
                "Provider-specific model identifier.");
        // The upper bound 16_777_216 is 2^24.
        registerRangedSetting("model_profiles.json", "profiles[].context_size",
                "Context size", "Maximum context window recorded for this profile.", 1L, 16_777_216L);
        // Built directly so it can carry a fixed list of choices; the bounds stay null because the
        // value is a string.
        register("model_profiles.json", "profiles[].effort", new SettingInfo(
                "Reasoning effort",
                "Provider/model reasoning effort. Use only where the selected transport supports it.",
                false, Arrays.asList("low", "medium", "high"), null, null));
        registerSetting("model_profiles.json", "profiles[].prefer[]",
                "Preferred provider",
                "Provider ID in the profile's ordered preference list.");
        registerSetting("model_profiles.json", "profiles[].protocol",
                "Protocol note",
                "Documentary protocol label; current provider kind controls transport.");
        registerUpstreamSetting("model_profiles.json", "profiles[].unsupported_reason",
                "Unsupported reason",
                "Upstream explanation for an intentionally unsupported profile.");

        registerUpstreamSetting("llm_registry.json", "version", "Schema version",
                "FloofClaw provider-registry schema version.");
        registerSetting("llm_registry.json", "providers[].id", "Provider ID",
                "Stable provider name referenced by model profiles.");
        // Same pattern as effort: a fixed list of seven choices and no numeric bounds.
        register("llm_registry.json", "providers[].kind", new SettingInfo(
                "Transport kind",
                "Transport implementation used for requests to this provider.",
                false, Arrays.asList("mock", "gemini_key", "http", "openai_compat",
                "openai_responses", "openai_codex_oauth", "anthropic_oauth"),
                null, null));
        registerSetting("llm_registry.json", "providers[].url", "Provider URL",
                "Base provider endpoint. Loopback URLs are valid for local model servers.");
        registerSetting("llm_registry.json", "providers[].auth_endpoint", "Auth endpoint",
                "Name passed to fclaw auth; this is not the secret value.");
        registerSetting("llm_registry.json", "providers[].auth_env",
                "Auth environment variable",
                "Optional environment variable that takes precedence over the auth store.");
        // The lower bound is 0 rather than 1, so the blocking value stays within range.
        registerRangedSetting("llm_registry.json", "providers[].limits.rpm",
                "Requests per minute",
                "Local request cap. Zero deliberately blocks calls; omit for no local cap.",
                0L, 1_000_000L);
        registerRangedSetting("llm_registry.json", "providers[].limits.daily",
                "Requests per day",
                "Local daily cap. Zero deliberately blocks calls; omit for no local cap.",
                0L, 1_000_000_000L);
        registerSetting("llm_registry.json", "providers[].unsupported",
                "Unsupported", "Marks a provider transport as intentionally unavailable.");
        registerUpstreamSetting("llm_registry.json", "providers[].unsupported_reason",
                "Unsupported reason", "Upstream explanation for the unavailable transport.");
    }

    /**
     * Plain key: no choices, no bounds, not upstream.
     */
    public static void registerSetting(
            String file, String path, String label, String description) {
        register(file, path, new SettingInfo(label, description, false,
                Collections.<String>emptyList(), null, null));
    }

    /**
     * Like registerSetting, but stores minimum and maximum boxed as Longs, exactly as given, with
     * no check that minimum is not above maximum.
     */
    public static void registerRangedSetting(
            String file, String path, String label, String description,
            long minimum, long maximum) {
        register(file, path, new SettingInfo(label, description, false,
                Collections.<String>emptyList(), minimum, maximum));
    }

    /**
     * Marks the key as upstream, with no choices or bounds.
     */
    public static void registerUpstreamSetting(
            String file, String path, String label, String description) {
        register(file, path, new SettingInfo(label, description, true,
                Collections.<String>emptyList(), null, null));
    }

    /**
     * A repeated file and path replaces the earlier entry without warning.
     */
    public static void register(String file, String path, SettingInfo setting) {
        registry.put(file + ':' + path, setting);
    }

    /**
     * Returns the registered entry, or else a fresh fallback built on each call. The fallback is
     * never stored in the registry.
     */
    public static SettingInfo getSetting(String file, String path) {
        String key = file + ':' + path;
        SettingInfo registered = registry.get(key);
        if (registered != null) return registered;

        // Unregistered keys get a label built from the last path segment.
        int dot = path.lastIndexOf('.');
        String leaf = dot >= 0 ? path.substring(dot + 1) : path;
        // Array markers become a word: prefer[] becomes "prefer item" and join[] becomes "join
        // item".
        leaf = leaf.replace("[]", " item");
        // Upstream is decided on the raw leaf, before sanitizing, so _protocol_note counts as
        // upstream whatever the sanitizer does to its underscore.
        boolean upstream = leaf.startsWith("_");
        String sanitizedLeaf = TextSanitizer.sanitizeText(leaf, '_', ' ', '-', ' ');
        String label;
        // An empty result, for example from a path ending in a dot, gets a fixed placeholder
        // label.
        if (sanitizedLeaf.isEmpty()) {
            label = "Unnamed setting";
        } else {
            StringBuilder builder = new StringBuilder();
            // Splitting on runs of spaces and skipping empty pieces leaves single spaces between
            // words and none at the start. A leading space would yield one empty piece.
            for (String word : sanitizedLeaf.split(" +")) {
                if (word.isEmpty()) continue;
                if (builder.length() > 0) builder.append(' ');
                // Only the first character is upper-cased, using Locale.US so the result does not
                // vary with the device language (for instance the Turkish dotless i). The rest
                // keeps its case, so if the sanitized text is "prefer item" the label is "Prefer
                // Item".
                builder.append(word.substring(0, 1).toUpperCase(Locale.US));
                if (word.length() > 1) builder.append(word.substring(1));
            }
            label = builder.toString();
        }
        // The description depends only on the upstream flag.
        String description = upstream
                ? "Upstream explanatory field. It is visible and preserved but not edited here."
                : "Live FloofClaw setting. No Wishware-specific help is registered yet.";
        // Fallback entries carry no choices and no bounds, the same as registerSetting or
        // registerUpstreamSetting would give.
        return new SettingInfo(label, description, upstream,
                Collections.<String>emptyList(), null, null);
    }
}
