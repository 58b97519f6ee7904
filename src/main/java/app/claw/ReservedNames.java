/*
 * Holds three fixed, unmodifiable sets of names: top-level roots reserved for the app, private
 * roots, and exact backup paths that are blocked. Only RESERVED_ROOTS can be read outside this
 * class.
 */
package app.claw;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Reserved app-private and backup Claw paths
public abstract class ReservedNames {
    /**
     * Wrapping the HashSet makes any attempt to add or remove throw UnsupportedOperationException.
     */
    public static final Set<String> RESERVED_ROOTS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("actions", "floops", "app")));
    private static final Set<String> PRIVATE_ROOTS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("config", "secrets", "workspace", ".fclaw")));
    /**
     * Set lookup matches whole strings only, so a path under an entry, such as one below
     * "home/projects", is not itself a member.
     */
    private static final Set<String> BLOCKED_BACKUP_EXACT_PATHS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "home/.codex/auth.json",
                    "home/projects",
                    "home/floofclaw/workspace/memory",
                    "home/floofclaw/workspace/memory/state/affairs.json",
                    "shared_prefs/wishware_chat.xml",
                    "no_backup/project-signing")));
}
