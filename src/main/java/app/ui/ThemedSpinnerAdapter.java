/*
 * Supplies spinner rows for a String array, building a new white 15sp TextView for each position.
 * Drop-down rows get a dark background with 14 dp horizontal and 12 dp vertical padding. The
 * collapsed spinner view is transparent, with no horizontal and 6 dp vertical padding. The
 * activity field is the context for these views and for dp conversion; the context argument is
 * only given to the superclass.
 */
package app.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ThemedSpinnerAdapter extends ArrayAdapter {
    public final MainActivity activity;

    public ThemedSpinnerAdapter(final MainActivity activity, final MainActivity context, final String[] array) {
        // The simple_spinner_item layout only satisfies the superclass constructor, because both
        // view methods below build their own TextViews.
        super(context, android.R.layout.simple_spinner_item, array);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(final int position, View view, final ViewGroup viewGroup) {
        final MainActivity activity = this.activity;
        // The recycled view argument is replaced, so a new TextView is created for every row
        // request.
        view = (View) new TextView(activity);
        ((TextView) view).setText((CharSequence) this.getItem(position));
        ((TextView) view).setTextColor(Color.WHITE);
        ((TextView) view).setTextSize(15.0f);
        ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
        ((TextView) view).setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        ((TextView) view).setBackgroundColor(Color.rgb(36, 39, 46));
        return view;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final MainActivity activity = this.activity;
        // White and vertically centred, the same as the drop-down rows.
        view = (View) new TextView(activity);
        ((TextView) view).setText((CharSequence) this.getItem(position));
        ((TextView) view).setTextColor(Color.WHITE);
        ((TextView) view).setTextSize(15.0f);
        ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
        ((TextView) view).setPadding(0, activity.dp(6), 0, activity.dp(6));
        ((TextView) view).setBackgroundColor(Color.TRANSPARENT);
        return view;
    }
}
