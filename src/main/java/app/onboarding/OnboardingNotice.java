package app.onboarding;

/**
 * Immutable notice row. OnboardingGate.addNotice assigns a priority from 1 to 4.
 */
public final class OnboardingNotice {
        public final String title;
        public final String detail;
        public final String action;
        public final int priority;
        public OnboardingNotice(String title, String detail, String action, int priority) {
            this.title = title;
            this.detail = detail;
            this.action = action;
            this.priority = priority;
        }
    }
