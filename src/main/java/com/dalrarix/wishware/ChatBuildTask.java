/*
 * Five jobs for the chat screen, chosen by kind. Kind 0 reads the install records, picks the build
 * to show and the newest ops log folder for it, and posts both to BackgroundActionTask kind 0 on
 * the UI thread, which redraws the footer. Kind 1 scrolls the list to its last item. Kinds 2, 3
 * and the default flush the stream, rotate the build phrase and refresh the tail preview on the
 * activity.
 */
package com.dalrarix.wishware;

import app.assets.DirectoryFilter;
import app.claw.AppInstallRecord;
import app.claw.RuntimeDeployer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runnables for {@link ChatActivity}, selected by {@code kind}.
 */
public final class ChatBuildTask implements Runnable {
    public final int kind;
    public final ChatActivity activity;

    public ChatBuildTask(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            {
            final ChatActivity a = activity;
            List<AppInstallRecord> installs;
            try {
                // A read failure is treated as no installs, which leads the footer to be hidden.
                installs = RuntimeDeployer.readAffairs(a);
            } catch (IOException e) {
                installs = new ArrayList<>();
            }
            AppInstallRecord active = null;
            for (final AppInstallRecord record : installs) {
                final String uninstalledAt = record.uninstalledAt;
                final long installedAt = record.installedAt;
                if (!uninstalledAt.isEmpty()) {
                    continue;
                }
                // Only show builds that are in-progress or recently installed.
                final boolean building = "Building".equals(record.statusLabel());
                // Recent means installed within the last 15 minutes. For example, at a current
                // time of 1,000,000,000 ms, the cutoff is 1,000,000,000 − 900,000 = 999,100,000.
                final boolean recent = installedAt >= System.currentTimeMillis() - 15 * 60_000L;
                if (building || recent) {
                    // Among qualifying records, the latest installedAt wins; on a tie the record
                    // seen first is kept.
                    if (active == null || installedAt > active.installedAt) {
                        active = record;
                    }
                }
            }
            File opsLogDir = null;
            // A log folder is looked up only when the chosen record is still building; otherwise
            // it stays null.
            if (active != null && "Building".equals(active.statusLabel())) {
                try {
                    File home = RuntimeDeployer.fclawHome(a);
                    File opsRoot = new File(home, "workspace/logs/codex_ops");
                    File[] dirs = opsRoot.listFiles(new DirectoryFilter());
                    if (dirs != null && dirs.length > 0) {
                        // Picks the subdirectory with the latest lastModified; on a tie the first
                        // one listed is kept.
                        File newest = dirs[0];
                        for (final File dir : dirs) {
                            if (dir.lastModified() > newest.lastModified()) {
                                newest = dir;
                            }
                        }
                        opsLogDir = newest;
                    }
                } catch (RuntimeException e) {
                }
            }
            a.runOnUiThread(new BackgroundActionTask(a, active, opsLogDir, 0));
            return;
            }
            case 1:
            // Scrolls the list to the position of the last element of items.
            this.activity.list.setSelection(this.activity.items.size() - 1);
            return;
            case 2:
            {
            activity.flushStream();
            return;
            }
            case 3:
            {
            activity.rotateBuildPhrase();
            return;
            }
            default:
            {
            activity.refreshTailPreview();
            return;
            }
        }
    }
}
