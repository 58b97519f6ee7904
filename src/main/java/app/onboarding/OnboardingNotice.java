/*
 * One onboarding checklist row: title, summary, action label and the priority state from
 * addNotice, where 3 is completed, 4 an active step that is failed or pending, 2 active and 1
 * inactive.
 */
package app.onboarding;

/**
 * Immutable notice row. OnboardingGate.addNotice assigns a state from 1 to 4.
 */
public final class OnboardingNotice {
        public final String title;
        public final String summary;
        public final String actionLabel;
        public final int state;
        public OnboardingNotice(String title, String summary, String actionLabel, int state) {
            this.title = title;
            this.summary = summary;
            this.actionLabel = actionLabel;
            this.state = state;
        }
    }
