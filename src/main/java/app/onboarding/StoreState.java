package app.onboarding;

/**
 * One stored onboarding state as OnboardingStateStore reads and writes it. page is the last
 * completed stage: 1 NONE, 2 WELCOME, 3 PREPARING, 4 KEYS_INTRO, 5 CREDENTIALS.
 */
public final class StoreState {
    public final int page;
    public final boolean welcomeSeen;
    public final boolean complete;
    public final boolean firstTimeInstall;

    public StoreState(int page, boolean welcomeSeen, boolean complete, boolean firstTimeInstall) {
        this.page = page;
        this.welcomeSeen = welcomeSeen;
        this.complete = complete;
        this.firstTimeInstall = firstTimeInstall;
    }
}
