/*
 * Screen for one feedback ticket. It reads the ticket id from the intent, fetches the conversation
 * through FeedbackApi.detail and rebuilds a column of chat rows, with administrator messages
 * aligned left and user messages right. A reply typed in the input goes through
 * FeedbackApi.sendMessage, and a successful send clears the field and reloads the whole thread.
 * Both network callbacks run on the main thread and return early if the activity is finishing or
 * destroyed, and mSending stops a second send from starting while one is in flight.
 */
package com.quamevan.hhc.feedback;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.BaseActivity;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 反馈工单详情：以聊天气泡展示对话历史，输入框即时回复。
 * 用户消息靠右，管理员消息靠左。
 */
public class FeedbackDetailActivity extends BaseActivity {

    /**
     * Intent key that carries the ticket id as a long.
     */
    public static final String EXTRA_ID = "feedback_id";

    private long mFeedbackId;

    private LinearLayout mContainer;
    private ScrollView mScroll;
    private ProgressBar mProgress;
    private EditText mInput;
    private MaterialButton mSend;
    /**
     * True from the moment a reply is submitted until its callback runs, which blocks duplicate
     * sends from both the button and the keyboard.
     */
    private boolean mSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);

        mFeedbackId = getIntent().getLongExtra(EXTRA_ID, 0);
        // A missing or non-positive id closes the screen before any view is looked up, because
        // there is no ticket to load.
        if (mFeedbackId <= 0) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.feedback_detail_title);

        mContainer = findViewById(R.id.feedback_message_container);
        mScroll = findViewById(R.id.feedback_message_scroll);
        mProgress = findViewById(R.id.feedback_detail_progress);
        mInput = findViewById(R.id.feedback_reply_input);
        mSend = findViewById(R.id.feedback_reply_send);

        mSend.setOnClickListener(v -> sendMessage());
        // The keyboard's send action follows the same path as the button; returning false for
        // other actions leaves them to default handling.
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }
            return false;
        });

        load();
    }

    private void load() {
        mProgress.setVisibility(View.VISIBLE);
        FeedbackApi.detail(mFeedbackId, (code, message, data) -> {
            // Skips UI updates when the result arrives while the screen is closing.
            if (isFinishing() || isDestroyed()) return;
            mProgress.setVisibility(View.GONE);
            // Shows the server's message when there is one, otherwise a generic load-failure text.
            if (code != 0) {
                UiUtils.makeToast(this,
                        message.isEmpty() ? getString(R.string.feedback_load_failed) : message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // data is never null here, but messages may be missing, which renderMessages treats as
            // an empty thread.
            renderMessages(data.optJSONArray("messages"));
        });
    }

    private void renderMessages(JSONArray messages) {
        // Existing rows are cleared so that each load replaces the thread instead of appending
        // duplicates.
        mContainer.removeAllViews();
        if (messages == null || messages.length() == 0) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Bubbles are capped at 78% of the screen width, for example 842 px on a 1080 px display.
        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg == null) continue;
            // Any role other than "admin", including a missing one, is rendered as a user message.
            boolean fromAdmin = "admin".equals(msg.optString("role"));
            View row = inflater.inflate(R.layout.item_feedback_message, mContainer, false);
            LinearLayout body = row.findViewById(R.id.feedback_msg_row);
            TextView meta = row.findViewById(R.id.feedback_msg_meta);
            TextView bubble = row.findViewById(R.id.feedback_msg_bubble);

            int gravity = fromAdmin ? Gravity.START : Gravity.END;
            body.setGravity(gravity);
            LinearLayout.LayoutParams metaLp = (LinearLayout.LayoutParams) meta.getLayoutParams();
            metaLp.gravity = gravity;
            meta.setLayoutParams(metaLp);

            // createdAt is in seconds; a zero or missing value leaves the time out of the meta
            // line.
            long createdAt = msg.optLong("createdAt", 0);
            String metaText = fromAdmin ? getString(R.string.feedback_role_admin)
                    : getString(R.string.feedback_role_user);
            if (createdAt > 0) {
                metaText = metaText + "  " + formatTime(createdAt);
            }
            meta.setText(metaText);
            meta.setVisibility(View.VISIBLE);

            bubble.setMaxWidth(maxWidth);
            GradientDrawable bg = new GradientDrawable();
            // The radii array holds x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so zeroing the first pair squares the admin bubble's top-left corner
            // and zeroing the second squares the user's top-right. At density 2.75, dp(14) is
            // 38.5, which rounds to 39 px.
            float radius = dp(14);
            // 对话气泡：尖角在气泡所属一侧的上角
            bg.setCornerRadii(fromAdmin
                    ? new float[]{0, 0, radius, radius, radius, radius, radius, radius}
                    : new float[]{radius, radius, 0, 0, radius, radius, radius, radius});
            bg.setColor(ContextCompat.getColor(this,
                    fromAdmin ? R.color.feedback_bubble_admin : R.color.feedback_bubble_user));
            bubble.setBackground(bg);
            // User bubbles get white text; admin bubbles keep the layout's text color.
            if (!fromAdmin) bubble.setTextColor(0xFFFFFFFF);
            bubble.setText(msg.optString("content", ""));

            mContainer.addView(row);
        }
        // Posted so the scroll runs after the new rows are laid out; scrolling at once would use
        // the old content height.
        mScroll.post(() -> mScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void sendMessage() {
        // Ignores taps while a send is pending.
        if (mSending) return;
        String content = mInput.getText().toString().trim();
        if (content.isEmpty()) {
            UiUtils.makeToast(this, R.string.feedback_reply_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        mSending = true;
        mSend.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        FeedbackApi.sendMessage(mFeedbackId, content, (code, message, data) -> {
            if (isFinishing() || isDestroyed()) return;
            // Sending is re-enabled on both success and failure, but only success clears the input
            // and reloads to show the new message.
            mSending = false;
            mSend.setEnabled(true);
            mProgress.setVisibility(View.GONE);
            if (code != 0) {
                UiUtils.makeToast(this,
                        message.isEmpty() ? getString(R.string.feedback_send_failed) : message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            mInput.setText("");
            load();
        });
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Takes epoch seconds and multiplies them by 1000 for Date, then formats them as month-day
     * hour:minute in the default locale and time zone.
     */
    private String formatTime(long seconds) {
        if (seconds <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(seconds * 1000L));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
