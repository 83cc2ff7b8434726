/*
 * Preference row with a custom layout that holds a badge view, a title and a summary. setShowBadge
 * stores the flag and calls notifyChanged so the list rebinds the row. onBindViewHolder then shows
 * or hides the badge and copies the title and summary into the layout's own text views.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class BadgePreference extends Preference {

    private boolean showBadge = false;

    public BadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_badge);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The badge view is optional and is skipped when absent, but the title and summary views
        // are used without a null check, so the layout must contain both.
        View badgeView = holder.findViewById(R.id.badge_view);
        if (badgeView != null) {
            badgeView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        }
        TextView title = (TextView) holder.findViewById(R.id.preference_title);
        title.setText(getTitle());
        TextView summary = (TextView) holder.findViewById(R.id.preference_summary);
        summary.setText(getSummary());
    }

    public void setShowBadge(boolean show) {
        this.showBadge = show;
        notifyChanged();
    }
}
