/*
 * Derives fixed locations under one files root, such as home, the current runtime usr tree, home
 * projects and provisioning state, as final fields set once by the constructor. java.io.File only
 * builds paths, so nothing is created on disk here.
 */
package app.assets;

import java.io.File;

public final class BlackwallPaths {
    public final File root;
    public final File home;
    public final File runtimeUsr;
    public final File homeProjects;
    public final File provisioningState;

    public BlackwallPaths(File filesRoot) {
        root = filesRoot;
        home = new File(root, "home");
        runtimeUsr = new File(root, "runtime/current/usr");
        homeProjects = new File(root, "home/projects");
        new File(root, "cache");
        new File(root, "state");
        provisioningState = new File(root, "state/provisioning");
        new File(root, "state/android-builds/jobs");
        new File(root, "state/apk-installs/jobs");
        new File(root, "state/app-launches/jobs");
    }
}
