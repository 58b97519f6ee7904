package app.onboarding;

/**
 * What ProvisioningMonitor.readStatus found on disk: the provisioning status file and which
 * onboarding steps are done. OnboardingGate reads the steps in page order 0 to 5.
 */
public final class ProvisioningSnapshot {
    public String profile;
    public String state;
    public String phase;
    public String message;
    public String toolchainSummary;
    public long updatedAt;
    public boolean runtimeUnpacked;
    public boolean gatewayHealthy;
    public boolean workspaceReady;
    public boolean toolchainReady;
    public boolean sdkReady;
    public boolean appBuilderComplete;
    public boolean provisioningActive;
}
