package app.onboarding;

import java.util.List;

/**
 * Immutable readiness summary. The list is kept by reference, so callers must not change it
 * afterwards.
 */
public final class OnboardingReadiness {
    public final List<OnboardingNotice> items;
    public final int ready;
    public final boolean complete;
    public final boolean failed;
    public final String detail;

    public OnboardingReadiness(List<OnboardingNotice> items, int ready, boolean complete, boolean failed,
            String detail) {
        this.items = items;
        this.ready = ready;
        this.complete = complete;
        this.failed = failed;
        this.detail = detail;
    }
}
