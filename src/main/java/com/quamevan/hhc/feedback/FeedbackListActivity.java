/*
 * Shows the user's feedback threads as a list of cards and refetches them from FeedbackApi on
 * every resume. load blocks overlapping requests with mLoading and passes a successful body to
 * render. render first rebuilds mStatusDefs from the response's statusDefs and then inflates one
 * card per item. applyStatus uses those definitions to colour and label each card's status chip.
 * Tapping a card opens FeedbackDetailActivity with that item's id, and the menu action opens
 * ReportActivity.
 */
package com.quamevan.hhc.feedback;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.quamevan.hhc.BaseActivity;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.R;
import com.quamevan.hhc.ReportActivity;
import com.quamevan.hhc.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackListActivity extends BaseActivity {

    /**
     * Status definitions keyed by trimmed status code and rebuilt on every successful load;
     * applyStatus reads it, so it must be filled before cards are built.
     */
    private final Map<String, StatusDef> mStatusDefs = new HashMap<>();
    private LinearLayout mContainer;
    private View mEmpty;
    private ProgressBar mProgress;
    /**
     * True while a list request is in flight. The callback clears it before any other check, so a
     * later onResume can load again.
     */
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_list);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.help_feedback);
        mContainer = findViewById(R.id.feedback_list_container);
        mEmpty = findViewById(R.id.feedback_empty);
        mProgress = findViewById(R.id.feedback_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume after onCreate, so coming back from the detail or report
        // screen refetches the list.
        load();
    }

    private void load() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        mProgress.setVisibility(View.VISIBLE);
        // Always asks with the fixed arguments 1 and 50; no other request is made here.
        FeedbackApi.list(1, 50, (code, msg, body) -> {
            mLoading = false;
            // The callback may arrive after the activity has finished, and its views are then left
            // alone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgress.setVisibility(View.GONE);
            // A non-zero code is a failure. Cards already shown stay in place, and the empty view
            // appears only if none were shown; a blank msg is replaced by the generic load-failed
            // text.
            if (code != 0) {
                if (mContainer.getChildCount() == 0) {
                    mEmpty.setVisibility(View.VISIBLE);
                }
                UiUtils.makeToast(this,
                        msg.isEmpty() ? getString(R.string.feedback_load_failed) : msg,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            render(body);
        });
    }

    private void render(JSONObject body) {
        // Parsed before any card exists because applyStatus looks each item's status up in this
        // map.
        parseStatusDefs(body.optJSONArray("statusDefs"));
        JSONArray items = body.optJSONArray("items");
        // Old cards are removed even when the new list is empty, so a reload with no items clears
        // the screen.
        mContainer.removeAllViews();
        if (items == null || items.length() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
            return;
        }
        mEmpty.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.item_feedback_card, mContainer, false);
            TextView statusView = row.findViewById(R.id.feedback_status);
            applyStatus(statusView, item);
            TextView timeView = row.findViewById(R.id.feedback_time);
            // Read as Unix seconds; a missing or non-positive value gives an empty time text (see
            // formatTime).
            long createdAt = item.optLong("createdAt", 0L);
            timeView.setText(formatTime(createdAt));
            TextView summaryView = row.findViewById(R.id.feedback_summary);
            summaryView.setText(item.optString("summary", ""));
            row.findViewById(R.id.feedback_unread_row).setVisibility(
                    item.optInt("unread", 0) > 0 ? View.VISIBLE : View.GONE);
            // A missing id becomes 0 and is still sent to the detail screen; the final local gives
            // each card's lambda its own id.
            final long feedbackId = item.optLong("id", 0);
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, FeedbackDetailActivity.class);
                intent.putExtra("feedback_id", feedbackId);
                startActivity(intent);
            });
            mContainer.addView(row);
        }
    }

    /**
     * Clearing first means a response without statusDefs leaves the map empty, and applyStatus
     * then uses its built-in labels. Non-object entries and blank codes are skipped, and a
     * duplicate code keeps the last entry.
     */
    private void parseStatusDefs(JSONArray defs) {
        mStatusDefs.clear();
        if (defs == null) {
            return;
        }
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.optJSONObject(i);
            if (def == null) {
                continue;
            }
            String code = def.optString("code", "").trim();
            if (code.isEmpty()) {
                continue;
            }
            mStatusDefs.put(code, new StatusDef(
                    def.optString("label", ""),
                    def.optString("labelEn", ""),
                    def.optString("tone", "")));
        }
    }

    /**
     * Three tiers. A defined code uses its tone and localised label, with the item's
     * statusLabel/statusLabelEn as backup. An undefined code, while definitions exist, gets the
     * neutral tone and only the item's labels. With no definitions at all, the built-in switch
     * maps unknown codes to "open". Any label still empty shows the raw code: for example, code
     * "x" with definitions present and no item labels gives "x" on a neutral chip.
     */
    private void applyStatus(TextView chip, JSONObject item) {
        String code = item.optString("status", "");
        StatusDef def = mStatusDefs.get(code);
        String tone;
        String label;
        if (def != null) {
            tone = def.tone;
            label = pickLabel(def.label, def.labelEn);
            if (label.isEmpty()) {
                label = pickLabel(item.optString("statusLabel", ""), item.optString("statusLabelEn", ""));
            }
        } else if (!mStatusDefs.isEmpty()) {
            tone = "neutral";
            label = pickLabel(item.optString("statusLabel", ""), item.optString("statusLabelEn", ""));
        } else {
            switch (code) {
                case "replied":
                    tone = "info";
                    label = getString(R.string.feedback_status_replied);
                    break;
                case "closed":
                    tone = "neutral";
                    label = getString(R.string.feedback_status_closed);
                    break;
                case "open":
                default:
                    tone = "warning";
                    label = getString(R.string.feedback_status_open);
                    break;
            }
        }
        if (label.isEmpty()) {
            label = code;
        }
        int[] colors = toneColors(tone);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(this, colors[0]));
        // A radius far beyond any chip height makes the rounded ends meet, which gives a pill
        // shape.
        bg.setCornerRadius(999f);
        chip.setBackground(bg);
        chip.setTextColor(ContextCompat.getColor(this, colors[1]));
        chip.setText(label);
    }

    /** @return [backgroundRes, textColorRes] */
    private int[] toneColors(String tone) {
        // Compared in lower case under Locale.ROOT, so "Warning" matches "warning". Null, unknown
        // and "neutral" tones all get the neutral pair.
        switch (tone == null ? "" : tone.toLowerCase(Locale.ROOT)) {
            case "warning":
                return new int[]{R.color.feedback_status_warning_bg, R.color.feedback_status_warning_fg};
            case "info":
                return new int[]{R.color.feedback_status_info_bg, R.color.feedback_status_info_fg};
            case "success":
                return new int[]{R.color.feedback_status_success_bg, R.color.feedback_status_success_fg};
            case "danger":
                return new int[]{R.color.feedback_status_danger_bg, R.color.feedback_status_danger_fg};
            case "neutral":
            default:
                return new int[]{R.color.feedback_status_neutral_bg, R.color.feedback_status_neutral_fg};
        }
    }

    /**
     * Prefers cn when HhcApp reports a Chinese UI and en otherwise, and uses the other language
     * when that one is null or empty. For example, an English UI with en "" and cn "A" returns
     * "A". Never returns null.
     */
    private String pickLabel(String cn, String en) {
        boolean chinese = HhcApp.isChineseUi();
        String primary = chinese ? cn : en;
        String fallback = chinese ? en : cn;
        if (primary != null && !primary.isEmpty()) {
            return primary;
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Non-positive input gives "". Otherwise seconds are scaled to milliseconds (1700000000
     * becomes 1700000000000) and formatted in the default locale and time zone.
     */
    private String formatTime(long unixSeconds) {
        if (unixSeconds <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(unixSeconds * 1000L));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_new_feedback) {
            startActivity(new Intent(this, ReportActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Immutable server status definition. label is passed to pickLabel as the Chinese text and
     * labelEn as the English text.
     */
    private static final class StatusDef {
        final String label;
        final String labelEn;
        final String tone;

        StatusDef(String label, String labelEn, String tone) {
            this.label = label;
            this.labelEn = labelEn;
            this.tone = tone;
        }
    }
}
