package com.dalrarix.wishware;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric stubs these system calls; on a device the kernel does them, so here the host does.
 * Listed in robolectric.properties, for every test and the start.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException | RuntimeException e) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) if ((mode & (0400 >> i)) != 0) permissions.add(bits[i]);
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException | RuntimeException e) {
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }

    /** The host's kill: signal 0 only probes, and a negative pid signals that process group. */
    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        try {
            if (new ProcessBuilder("/bin/sh", "-c", "kill -" + signal + " " + pid).start().waitFor() != 0) {
                throw new ErrnoException("kill", OsConstants.ESRCH);
            }
        } catch (IOException | InterruptedException e) {
            throw new ErrnoException("kill", OsConstants.ESRCH);
        }
    }
}
