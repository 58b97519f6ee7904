/*
 * Immutable result of an onboarding readiness check: the notice rows, the count of ready steps, an
 * overall ready flag, and whether a mandatory step failed, with its message, all stored as given.
 */
package app.onboarding;

import java.util.List;

public final class OnboardingReadiness {
    public final List<OnboardingNotice> items;
    public final int readyCount;
    public final boolean ready;
    public final boolean mandatoryFailure;
    public final String failureMessage;

    public OnboardingReadiness(List<OnboardingNotice> items, int readyCount, boolean ready, boolean mandatoryFailure,
            String failureMessage) {
        this.items = items;
        this.readyCount = readyCount;
        this.ready = ready;
        this.mandatoryFailure = mandatoryFailure;
        this.failureMessage = failureMessage;
    }
}
