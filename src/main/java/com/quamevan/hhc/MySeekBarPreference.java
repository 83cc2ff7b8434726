/*
 * A seek bar preference with its own widget layout that labels the two ends of the bar with the
 * preference's current minimum and maximum.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class MySeekBarPreference extends SeekBarPreference {
    public MySeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.preference.R.attr.seekBarPreferenceStyle);
    }

    public MySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_widget_seekbar);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView textMin = (TextView) holder.findViewById(R.id.my_seekbar_text_min);
        TextView textMax = (TextView) holder.findViewById(R.id.my_seekbar_text_max);

        if (textMin != null) {
            // The label views are optional in the layout and are refreshed on every bind, so a
            // changed range shows the next time the row is drawn.
            textMin.setText(String.valueOf(getMin()));
        }
        if (textMax != null) {
            textMax.setText(String.valueOf(getMax()));
        }
    }
}
