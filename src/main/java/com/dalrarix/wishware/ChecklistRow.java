package com.dalrarix.wishware;

import android.widget.LinearLayout;
import android.widget.TextView;

/** The views of one onboarding checklist row, as OnboardingActivity builds and redraws them. */
public final class ChecklistRow {
    public final LinearLayout row;
    public final TextView icon;
    public final TextView title;
    public final TextView detail;
    public final TextView action;

    public ChecklistRow(LinearLayout row, TextView icon, TextView title, TextView detail, TextView action) {
        this.row = row;
        this.icon = icon;
        this.title = title;
        this.detail = detail;
        this.action = action;
    }
}
