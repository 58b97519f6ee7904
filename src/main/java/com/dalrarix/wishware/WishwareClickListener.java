/*
 * Routes a click to one of fourteen static handlers on WishwareActivity, chosen by kind and called
 * with the activity and the clicked view. Any kind outside 0 to 12 goes to onShellClick.
 */
package com.dalrarix.wishware;

import android.view.View;

/**
 * Click handlers for {@link WishwareActivity}, selected by {@code kind}.
 */
public final class WishwareClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so an instance always sends clicks to the same handler.
     */
    public final int kind;

    public final WishwareActivity activity;

    public WishwareClickListener(WishwareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Kind numbers do not follow handler names: 0 goes to onHomeSectionClickTwo, and 4
            // goes to onHomeSectionClick.
            case 0:
            WishwareActivity.onHomeSectionClickTwo(activity, v);
            break;
            case 1:
            WishwareActivity.onFeedbackClick(activity, v);
            break;
            case 2:
            WishwareActivity.onHomeCardClick(activity, v);
            break;
            case 3:
            WishwareActivity.onHomeSettingsClick(activity, v);
            break;
            case 4:
            WishwareActivity.onHomeSectionClick(activity, v);
            break;
            case 5:
            WishwareActivity.onBuyManaClick(activity, v);
            break;
            case 6:
            WishwareActivity.onHomeNavClick(activity, v);
            break;
            case 7:
            WishwareActivity.onAppsViewAllClick(activity, v);
            break;
            case 8:
            WishwareActivity.onHomeMenuClick(activity, v);
            break;
            case 9:
            WishwareActivity.onRecentActivityClick(activity, v);
            break;
            case 10:
            WishwareActivity.onRenderAppClick(activity, v);
            break;
            case 11:
            WishwareActivity.onAlviliaLoginClick(activity, v);
            break;
            case 12:
            WishwareActivity.onHomeActionClick(activity, v);
            break;
            // Reached by any kind not listed above, including negative values.
            default:
            WishwareActivity.onShellClick(activity, v);
            break;
        }
    }
}
